// Stand-in for the application server's deployment descriptors of an application.
package weblogic.application;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import weblogic.descriptor.EditableDescriptorManager;
import weblogic.j2ee.descriptor.wl.WeblogicApplicationBean;

/**
 * The descriptors under an exploded application's root directory.
 */
public class ApplicationDescriptor
{
    private final File root;
    private WeblogicApplicationBean weblogicApplication;

    ApplicationDescriptor(File root)
    {
        this.root = root;
    }

    /**
     * META-INF/weblogic-application.xml, read once; null when the application has none.
     */
    public synchronized WeblogicApplicationBean getWeblogicApplicationDescriptor() throws IOException
    {
        File file = new File(root, "META-INF" + File.separator + "weblogic-application.xml");
        if ((weblogicApplication == null) && file.isFile()) {
            try (InputStream in = new FileInputStream(file)) {
                weblogicApplication = (WeblogicApplicationBean)
                    new EditableDescriptorManager().createDescriptor(in).getRootBean();
            } catch (IOException e) {
                throw e;
            } catch (Exception e) {
                throw new IOException("Cannot read " + file, e);
            }
        }
        return weblogicApplication;
    }
}
