/*
 * Builds lookup tables from control client manifests, which are properties files holding a
 * ".client.name" key plus one key per control type whose value is that type's default
 * implementation class. gather works through a queue of manifest URLs, records each type in three
 * maps (type to impl, type to clients, client to types), and queues any further manifest found on
 * the class loader next to an impl class. The maps accumulate across gather calls, and the getters
 * hand out the maps themselves rather than copies.
 */
package com.bea.control.util;

import com.bea.wlw.util.internal.ControlResources;
import com.bea.wlw.util.internal.WlwLogger;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

public class ControlMappings {

	private static final WlwLogger logger =
			WlwLogger.getInstance(ControlMappings.class);

    /**
     * Appended to an impl class's resource path to find its nested manifest, e.g. "a.b.Impl" is
     * looked up as "a/b/Impl.controls.properties".
     */
    public static String CONTROL_CLIENT_MANIFEST_SUFFIX = ".controls.properties";

	/**
	 * Filled only by gather; a later manifest naming the same type overwrites the impl here unless
	 * unique-only mode skips it.
	 */
	private Map<String,String> controlTypesToImpls = new HashMap<String, String>();         // Control Type -> Default Impl
	/**
	 * The client sets are TreeSets, so each type's clients iterate in sorted order.
	 */
	private Map<String,Set<String>> controlTypesToClients = new HashMap<String, Set<String>>(); // Control Type -> Multiple Clients
	private Map<String,Set<String>> clientToControlTypes = new HashMap<String, Set<String>>(); // Client -> Many Control Types

	public Map<String,String> getControlTypesToImplMap() {
		return controlTypesToImpls;
	}

    public Map<String,Set<String>> getControlTypesToClientsMap() {
        return controlTypesToClients;
    }

	public Set<String> getClients() {
		return clientToControlTypes.keySet();
	}

    /**
     * Returns null for a client no gathered manifest has named.
     */
    public Set<String> getControlTypesForClient(String clientName) {
        return clientToControlTypes.get(clientName);
    }

    public String getControlImplNameFromInterfaceName(String controlInterfaceName)
    {
        return controlTypesToImpls.get(controlInterfaceName);
    }

    public void gather(List<File> clientManifests, ClassLoader cl) throws IOException
    {
        gather(clientManifests, cl, false);
    }

    /**
     * With onlyUniqueControls set, the first manifest to name a type wins and later entries for
     * that type add no client links; otherwise every occurrence links its client and replaces the
     * impl.
     */
    public void gather(List<File> clientManifests, ClassLoader cl, boolean onlyUniqueControls) throws IOException
    {
        // track controls that are already processed
        Set<String> processedControls = new HashSet<String>();

        // track the manifests that are already processed
        Set<URL> processedManifests = new HashSet<URL>();

        // Used as a FIFO queue, so the given files are read first, then nested manifests in the
        // order they were found.
        LinkedList<URL> clientManifestURLs = new LinkedList<URL>();

        // Create a URL for each file
        for (File manifestFile : clientManifests)
        {
            clientManifestURLs.add(manifestFile.toURL());
        }

        URL url = null;
        while ((url = clientManifestURLs.poll()) != null)
        {
            // keep track of what we have processed
            processedManifests.add(url);

            // An IOException here stops gathering and propagates, leaving the maps holding
            // whatever earlier manifests added.
            InputStream istr = url.openStream();
            try
            {
                ControlManifest controlManifest = new ControlManifest(istr);

                String controlClient = controlManifest.getControlClient();
                List<String> controlTypes = controlManifest.getControlTypes();
                for (String controlType : controlTypes)
                {
                    // Read before the unique-only check, so a skipped type still has its impl
                    // looked up but not used.
                    String controlImpl = controlManifest.getDefaultImpl(controlType);

                    // if we are only processing unique controls && the current control is already processed - then continue
                    if (onlyUniqueControls && processedControls.contains(controlType))
                    {
                        continue;
                    }
                    // we are going to process the control now
                    processedControls.add(controlType);

                    logger.info(ControlResources.getString("assembly_found_a_control", controlType));

                    controlTypesToImpls.put(controlType, controlImpl);

                    Set<String> clients = controlTypesToClients.get(controlType);
                    if (clients == null)
                    {
                        clients = new TreeSet<String>();
                        controlTypesToClients.put(controlType, clients);
                    }
                    clients.add(controlClient);

                    Set<String> controls = clientToControlTypes.get(controlClient);
                    if (controls == null)
                    {
                        controls = new TreeSet<String>();
                        clientToControlTypes.put(controlClient, controls);
                    }
                    controls.add(controlType);

                    // also check if we need to process an impl client manifest
                    StringBuffer implManifestName = new StringBuffer(controlImpl.replace(".", "/"));

                    // verify the nested manifests file exists
                    URL implManifestURL = cl.getResource(implManifestName + CONTROL_CLIENT_MANIFEST_SUFFIX);
                    // A nested manifest is queued only if its URL has not already been read; this
                    // keeps impls that refer back to an earlier manifest from looping forever.
                    if (implManifestURL != null && !processedManifests.contains(implManifestURL))
                    {
                        // The impl manifest is not already processed
                        logger.info(ControlResources.getString("assembly_found_nested_manifest", implManifestURL.toString()));
                        clientManifestURLs.add(implManifestURL);
                    }
                }
            }
            finally
            {
                // close the stream
                try
                {
                    // A failure while closing is ignored so it cannot hide an exception thrown
                    // while parsing.
                    istr.close();
                }
                catch (IOException ioe)
                {
                    // ignore
                }
            }

        }
    }

    /**
     * Wraps one manifest stream loaded into Properties.
     */
    private class ControlManifest {
        protected Properties _properties = new Properties();

        public ControlManifest(InputStream istr) throws IOException {

            _properties.load(istr);
        }

        public String getControlClient()
        {
            return _properties.getProperty(".client.name");
        }

        /**
         * Every key except the client-name key counts as a control type; the order follows
         * Properties key iteration, not the order of lines in the file.
         */
        public List<String> getControlTypes()
        {
            ArrayList<String> types = new ArrayList<String>();
            Set keys = _properties.keySet();
            for (Object propname : keys)
            {
                if (!propname.equals(".client.name"))
                {
                    types.add((String)propname);
                }
            }
            return types;
        }

        /**
         * Returns null if the type is not a key in this manifest.
         */
        public String getDefaultImpl(String controlType)
        {
            return (String) _properties.get(controlType);
        }
    }

}
