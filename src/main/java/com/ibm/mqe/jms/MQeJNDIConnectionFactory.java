package com.ibm.mqe.jms;

import com.ibm.mqe.MQeTrace;

import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;

import javax.jms.JMSException;
import javax.naming.RefAddr;
import javax.naming.Reference;
import javax.naming.Referenceable;
import javax.naming.StringRefAddr;

/**
 * A connection factory that can be stored in and looked up from a JNDI repository.
 * Its settings are stored in a Reference, from which MQeJNDIConnectionFactoryFactory
 * rebuilds the factory on lookup. The connection logic is that of MQeConnectionFactory.
 * 
 * @see MQeJNDIConnectionFactoryFactory
 **/
public class MQeJNDIConnectionFactory extends MQeConnectionFactory
implements Referenceable, Serializable {
    // Static source version
    public static short[] version = { 2, 0, 2, 16 };

    /** serialVersionUID for MQeJNDIConnectionFactory */
    private final static long serialVersionUID = 1L;

    /**
     * Keys of the Reference addresses; changing one breaks lookup of factories already bound under
     * the old key.
     */
    private static final String INIFILE_STR = "INI";  //$NON-NLS-1$
    private static final String INIURL_STR = "URL";  //$NON-NLS-1$
    private static final String CLIENTID_STR = "CID";  //$NON-NLS-1$
    private static final String DESCRIPTION_STR = "DESC";  //$NON-NLS-1$
    private static final String DUPSOK_STR = "DUPS";  //$NON-NLS-1$
    private static final String AUTHCLASS_STR = "AUTH";  //$NON-NLS-1$
    private static final String VERBOSE_STR = "VERB";  //$NON-NLS-1$
    private static final String SHUTDOWN_STR = "SDL";  //$NON-NLS-1$

    /**
     * The object factories need this constructor: they instantiate through newInstance and then
     * restore properties from the Reference.
     */
    public MQeJNDIConnectionFactory() {
    }

    /**
     * Creates an instance of a MQeJNDIConnectionFactory object which will use the named
     * configuration file to start the queue manager.
     * 
     * @param iniFile name of the configuration file of the queue manager.
     **/
    public MQeJNDIConnectionFactory(String iniFile) {
        super(iniFile);
    }

    /**
     * Creates an instance of a MQeJNDIConnectionFactory object which will use the configuration
     * file at the URL to start the queue manager.
     * 
     * @param url URL of the configuration file of the queue manager.
     **/
    public MQeJNDIConnectionFactory(URL url) {
        super(url);
    }

    /**
     * Returns a reference instance that represents this instance of the MQeJNDIConnectionFactory.
     * This method is employed by the JNDI layer for persisting connection factory references within
     * a naming service.
     * 
     * @return Reference to this connection factory instance.
     */
    public Reference getReference() {
        MQeTrace.trace(this, (short) -6561, 65540L);

        Class objfactClass = MQeJNDIConnectionFactoryFactory.class;

        // The runtime class name is recorded, so a subclass is rebuilt as its own type. The null
        // factory location means the object factory is loaded from the local classpath.
        Reference ref = new Reference(getClass().getName(), objfactClass.getName(), null);

        getReferences(ref);

        // Call subclass specific referencing.
        getSubclassReferences(ref);

        MQeTrace.trace(this, (short) -6562, 65544L);

        return ref;
    }

    /**
     * Adds the settings of this connection factory to a Reference, one StringRefAddr each.
     * 
     * @param ref the Reference the settings are added to.
     */
    public void getReferences(Reference ref) {
        MQeTrace.trace(this, (short) -6563, 65540L);

        // Null values are left out rather than stored; setReferences reads a missing address back
        // as null.
        if (getIniFileName() != null) {
            ref.add(new StringRefAddr(INIFILE_STR, getIniFileName()));
        }

        if (getIniFileURL() != null) {
            ref.add(new StringRefAddr(INIURL_STR, getIniFileURL().toExternalForm()));
        }

        if (getClientID() != null) {
            ref.add(new StringRefAddr(CLIENTID_STR, getClientID()));
        }

        if (getDescription() != null) {
            ref.add(new StringRefAddr(DESCRIPTION_STR, getDescription()));
        }

        if (getAuthenticatorClass() != null) {
            ref.add(new StringRefAddr(AUTHCLASS_STR, getAuthenticatorClass()));
        }

        // The two counts always have a value, so they are always stored.
        ref.add(new StringRefAddr(DUPSOK_STR, Integer.toString(getDUPSOKCount())));
        ref.add(new StringRefAddr(SHUTDOWN_STR, Integer.toString(getShutdownDelay())));

        // The flag is stored by presence alone, with empty content; only whether the address
        // exists matters.
        if (getVerboseStartup()) {
            ref.add(new StringRefAddr(VERBOSE_STR, new String()));
        }

        MQeTrace.trace(this, (short) -6564, 65544L);
    }

    /**
     * Adds the settings of a subclass to a Reference. Called by getReference after getReferences;
     * this class has no further settings, so it adds nothing.
     * 
     * @param ref the Reference the settings are added to.
     */
    protected void getSubclassReferences(Reference ref) {
    }

    /**
     * Sets this connection factory's settings from a javax.naming.Reference instance.
     * 
     * @param ref the reference holding the connection factory's settings.
     * @exception JMSException if the stored DUPS_OK count is not valid.
     * @exception MalformedURLException if the stored configuration file URL is not valid.
     */
    public void setReferences(Reference ref) throws JMSException, MalformedURLException {
        MQeTrace.trace(this, (short) -6565, 65540L);
        RefAddr ra;

        // An address absent from the Reference resets its setting to null or false. The two counts
        // keep their current values when absent, because they cannot be null.
        ra = ref.get(INIFILE_STR);
        setIniFileName(ra != null ? (String) ra.getContent() : null);

        ra = ref.get(INIURL_STR);
        setIniFileURL(ra != null ? new URL((String) ra.getContent()) : null);

        ra = ref.get(CLIENTID_STR);
        setClientID(ra != null ? (String) ra.getContent() : null);

        ra = ref.get(DESCRIPTION_STR);
        setDescription(ra != null ? (String) ra.getContent() : null);

        ra = ref.get(AUTHCLASS_STR);
        setAuthenticatorClass(ra != null ? (String) ra.getContent() : null);

        ra = ref.get(DUPSOK_STR);
        if (ra != null) {
            setDUPSOKCount(Integer.parseInt((String) ra.getContent()));
        }

        ra = ref.get(SHUTDOWN_STR);
        if (ra != null) {
            setShutdownDelay(Integer.parseInt((String) ra.getContent()));
        }

        ra = ref.get(VERBOSE_STR);
        setVerboseStartup(ra != null);

        MQeTrace.trace(this, (short) -6566, 65544L);
    }
}
