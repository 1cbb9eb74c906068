/*
 * The MIDlet that the host starts. It loads the resource table and then runs in the locale that
 * the application properties or the device ask for.
 */
package vallevel;

import javax.microedition.midlet.MIDlet;

public class Framework extends MIDlet
{
    /**
     * The running MIDlet. openResource loads every class-path resource through its class.
     */
    static Framework instance;

    protected void startApp()
    {
        instance = this;
        LocalizedResources.init(this);
        LocalizedResources.setLocale(LocalizedResources.getLocale());
    }

    protected void pauseApp()
    {
    }

    protected void destroyApp(boolean unconditional)
    {
    }
}
