package com.elverel.newrelic.jmx;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;
import com.newrelic.api.agent.NewRelic;
import com.elverel.instrumentation.InstrumentedMethodMBean;

import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.stream.Collectors;

import javax.management.AttributeNotFoundException;
import javax.management.InstanceNotFoundException;
import javax.management.IntrospectionException;
import javax.management.JMX;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectInstance;
import javax.management.ObjectName;
import javax.management.ReflectionException;
import javax.management.RuntimeMBeanException;
import javax.management.openmbean.CompositeDataSupport;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 *   Packaging and sending JMX metrics to NewRelic, logging to log file.
 *   
 *   Note: Additional attributes to be added here for javax.management.openmbean.CompositeDataSupport type
 *
 *   This is a singleton class. JMX metrics are sent to NewRelic only when the value of
 *   newrelic.jmx_collection_flag from Newrelic yml file is true.
 *   
 */
public class JMXClient {
	
	private String m_appName;
	private String m_podName;
	private String m_workerName;
	private String m_instrumentationEventName;
	private boolean m_jmxCollectionFlag;
	private boolean m_validNewRelicConfig;
	private String m_instrumentationMetricsLoggingFlag;
	private boolean m_instrumentationMetricsJsonLoggingFlag;
	private ArrayList<String> m_mbeanDomain_list;
	private int m_delayTime=60_000;
	private Map<String, Object> m_eventAttributes;

	private Thread m_thread;

    private static MBeanServer m_mBeanServer;
    private static Set<ObjectInstance> instances;
    private static final Logger LOG = LoggerFactory.getLogger(JMXClient.class);
	
    /**
     * Memoized, so the constructor runs at most once. If it throws, null is cached and every later
     * get returns null without retrying.
     */
    private static Supplier<JMXClient> cachedSupplier = Suppliers.memoize(new Supplier<JMXClient>() {
		@Override
		public JMXClient get() {
			try {
				return new JMXClient();
			} catch (Exception e) {
				LOG.error("Exception while loading: {}", e.getMessage());
				return null;
			}
		}

	});	

	private Thread.UncaughtExceptionHandler m_handler;
	
    /**
     * Starts the JMXClient Thread by calling on supplier get method. 
     */
	public static void startJMXCollection() {
		if (cachedSupplier.get() != null) {
			LOG.info("JMX Collection ready to start!");
			cachedSupplier.get().start();
		} else {
			LOG.error("CachedSupplier is empty.");
		}
	}

	/**
	 * 
	 * @return The singleton JMXClient, or null if it failed to load
	 */
	public static JMXClient getJMXClient() {
		return cachedSupplier.get();
	}

	/**
	 * generate a new JMX Client once called (under singleton)
	 */

	private JMXClient() {
		// The config must be read before hasValidNewRelicConfig, which only inspects the fields
		// that getConfig sets.
		getConfig();
		m_validNewRelicConfig = hasValidNewRelicConfig();
		m_instrumentationMetricsLoggingFlag = getInstrumentationMetricsLoggingFlag();
		m_instrumentationMetricsJsonLoggingFlag = getInstrumentationMetricsJsonLoggingFlag();
		// Only an explicit "false" disables file logging. An unset property counts as enabled; see
		// logInstrumentationMetricsToFile.
		if (!m_validNewRelicConfig && ( m_instrumentationMetricsLoggingFlag != null && m_instrumentationMetricsLoggingFlag.equals("false"))) {
			// start then creates no thread.
			LOG.error("Both NewRelic Forwarding and JMX Logging are NOT enabled. JMXClient thread interruptted.");
		} 
		m_eventAttributes = new HashMap<String, Object>();
		m_mbeanDomain_list = getDomainList();
		// This static field is shared across instances. collect replaces it if a query fails.
		m_mBeanServer = ManagementFactory.getPlatformMBeanServer();
		m_handler = new Thread.UncaughtExceptionHandler() {
			
			public void uncaughtException(Thread th, Throwable ex) {				
				LOG.error("JMXClient Uncaught exception: " + ex); 
			}
		};

	}

	/**
	 * Records a custom event under the configured instrumentation event name
	 *
	 * @param attributes
	 *            hashmap of attributes to be included in customEvent A custom
	 *            event is created by calling recordCustomEvent When the event
	 *            is recorded, attributes() is created
	 */
	public boolean createEvent(Map<String, Object> attributes) {
		try {
			attributes.put("pod_name", this.m_podName);
			attributes.put("Worker", this.m_workerName);
			attributes.put("Domain", "com.elverel.instrumentation.custom");			
			NewRelic.getAgent().getInsights().recordCustomEvent(m_instrumentationEventName, attributes);
			// This is added after recordCustomEvent is called, for the log line. The caller's map
			// is modified in place.
			attributes.put("appName", m_instrumentationEventName);
			logInstrumentationMetricsToFile(attributes);
			return true;
		} catch (Exception e) {

			LOG.error("Exception in method createEvent: " + e.getMessage());
			return false;
		}
	}
	
	/**
	 * Overloaded method for createEvent that records the custom event
	 * under the given name
	 *
	 * @param appName
	 *            the event name to record under
	 * @param attributes
	 *            hashmap of attributes to be included in customEvent A custom
	 *            event is created by calling recordCustomEvent When the event
	 *            is recorded, attributes() is created
	 */
	public boolean createEvent(String appName, Map<String, Object> attributes) {
		try {
			attributes.put("pod_name", this.m_podName);
			attributes.put("Worker", this.m_workerName);
			attributes.put("Domain", "com.elverel.instrumentation.custom");
			NewRelic.getAgent().getInsights().recordCustomEvent(appName, attributes);
			attributes.put("appName", appName);
			logInstrumentationMetricsToFile(attributes);
			return true;
		} catch (Exception e) {
			LOG.error("Exception in method createEvent: " + e.getMessage());
			return false;
		}
	}

	/**
	 * Calls newrelic Agent API - addCustomParameter
	 * 
	 * @param key
	 *            the custom parameter key
	 * @param value
	 *            the custom parameter value
	 * @return false if adding the parameter threw an exception
	 */
	public boolean addCustomAttribute(String key, String value) {
		try {
			NewRelic.addCustomParameter(key, value);
			return true;
		} catch (Exception e) {
			LOG.error("Exception in method addCustomTransaction: " + e.getMessage());
			return false;
		}
	}

	/**
	 * Calls newrelic Agent API - addCustomParameter
	 * 
	 * @param key
	 *            the custom parameter key
	 * @param value
	 *            the custom parameter value
	 * @return false if adding the parameter threw an exception
	 */
	public boolean addCustomAttribute(String key, Number value) {
		try {
			NewRelic.addCustomParameter(key, value);
			return true;
		} catch (Exception e) {
			LOG.error("Exception in method addCustomTransaction: " + e.getMessage());
			return false;
		}
	}

	/**
	 * Set the appName member from calling the newrelic api to get app_name from
	 * config file
	 * 
	 * @return the boolean value to indicate if extracting a string object
	 *         successfully from calling the newrelic api
	 */
	private boolean setAppName() {
		try {
			m_appName = NewRelic.getAgent().getConfig().getValue("app_name", null);
			// The name is cut at the first ';' and then '.' and '-' become '_'. For example
			// "a.b-c;d" becomes "a_b_c". A missing app_name throws inside the try, returns false
			// and leaves m_appName null.
			if (m_appName.contains(";")) {
				m_appName = m_appName.substring(0, m_appName.indexOf(";"));				
			}
			m_appName = m_appName.replaceAll("[.-]", "_");
			return true;
		} catch (Exception e) {
			LOG.error(
					"Exception in loading app_name from Newrelic.yml file, NR thread interruptted: " + e.getMessage());
			return false;
		}
	}

	/**
	 * Set the InstrumentationEventName member from calling the newrelic api to
	 * get the InstrumentationEventName from config file
	 * 
	 * @return the boolean value to indicate if extracting a string object
	 *         successfully from calling the newrelic api
	 */
	private boolean setInstrumentationEventName() {
		try {
			m_instrumentationEventName = NewRelic.getAgent().getConfig().getValue("instrumentation_event_name", null);
			// A missing name throws inside the try and leaves the field null, which makes
			// hasValidNewRelicConfig return false.
			m_instrumentationEventName = m_instrumentationEventName.replaceAll("[.-]", "_");
			return true;
		} catch (Exception e) {
			LOG.error(
					"Exception in loading instrumentation_event_name from Newrelic.yml file, NR thread interruptted: " + e.getMessage());
			return false;
		}
	}
	

	/**
	 * Set the podName member from calling the newrelic api
	 * 
	 * @return the boolean value to indicate if extracting a string object
	 *         successfully from calling the newrelic api
	 */
	private boolean setPodName() {
		try {
			m_podName = NewRelic.getAgent().getConfig().getValue("pod_name", null);
			return true;
		} catch (Exception e) {
			LOG.error(
					"Exception in loading pod_name from Newrelic.yml file, NR thread interruptted: " + e.getMessage());
			return false;
		}
	}

	/**
	 * Set the workerName member from calling the newrelic api
	 * 
	 * @return the boolean value to indicate if extracting a string object
	 *         successfully from calling the newrelic api
	 */
	private boolean setWorkerName() {
		try {
			m_workerName = NewRelic.getAgent().getConfig().getValue("worker_name", null);
			return true;
		} catch (Exception e) {
			LOG.error(
					"Exception in loading worker_name from Newrelic.yml file, NR thread interruptted: " + e.getMessage());
			return false;
		}
	}

	/**
	 * Set the jmxCollectionFlag member from calling the newrelic api
	 * 
	 * @return the boolean value to indicate if extracting a boolean object
	 *         successfully from calling the newrelic api
	 */
	private boolean setJmxCollectionFlag() {
		try {
			// Defaults to false when the key is absent.
			m_jmxCollectionFlag = NewRelic.getAgent().getConfig().getValue("jmx_collection_flag", false);
			return true;
		} catch (Exception e) {
			LOG.error(
					"Exception in loading jmx_collection_flag from Newrelic.yml file, NR thread interruptted: "+ e.getMessage());
			return false;
		}
	}

	/**
	 * Call the setAppName setPodName setWorkerName setJmxCollectionFlag
	 * setInstrumentationEventName
	 * 
	 */
	private void getConfig() {
		setAppName();
		setPodName();
		setWorkerName();
		setJmxCollectionFlag();
		setInstrumentationEventName();
	}

	
   /**
   * Checks the values read from Newrelic.yml:
   * app_name, pod_name, worker_name, instrumentation_event_name and jmx_collection_flag.
   * 
   * @return jmx_collection_flag if all names are set, false otherwise
   */

	public boolean hasValidNewRelicConfig() {
		
		if ( m_instrumentationEventName==null) {
			LOG.debug("instrumentation_event_name can not be null" );
		}

		// Without all four names, events are not sent to NewRelic, whatever the flag says.
		if (m_appName == null || m_podName == null || m_workerName == null 
				|| m_instrumentationEventName == null) {
			LOG.debug(
					"Invalid configuration found when loading Newrelic.yml file, jmx metrics will NOT be forwarded to newrelic!");
			return false;
		}
		return m_jmxCollectionFlag;

	}


	private void collect(String domainName) {
        ObjectName on = null;
        try {
        	 on = new ObjectName(domainName);
		} catch (MalformedObjectNameException e1) {
			LOG.info("Domian "+domainName+" Not Existed, Skipped !");			
			return;
		}
        // On failure, re-fetch the platform MBean server and query again
    	try {
			// The query result is kept in a static field and iterated below.
			instances = m_mBeanServer.queryMBeans(on, null);
    	} catch (Exception e) {
    		m_mBeanServer = ManagementFactory.getPlatformMBeanServer();
    		instances = m_mBeanServer.queryMBeans(on, null);
    	}

        Iterator<ObjectInstance> iterator = instances.iterator();

        while (iterator.hasNext()) {
            ObjectInstance instance = iterator.next();

            try {
            	String curObjectName = instance.getObjectName().toString();      
            	// Skip memory pool, runtime and G1 garbage collector MBeans
            	if (curObjectName.toLowerCase().contains("type=MemoryPool".toLowerCase()) 
            			|| curObjectName.startsWith("java.lang:type=MemoryPool")
            			|| curObjectName.startsWith("java.lang:type=Runtime")
            			|| curObjectName.startsWith("java.lang:name=G1 Survivor Space,type=MemoryPool") 
            			|| curObjectName.startsWith("java.lang:name=G1 Eden Space,type=MemoryPool") 
            			|| curObjectName.startsWith("java.lang:name=CodeHeap 'non-profiled nmethods',type=MemoryPool")
            			|| curObjectName.startsWith("java.lang:name=CodeHeap 'non-nmethods',type=MemoryPool") 
            			|| curObjectName.startsWith("java.lang:name=Compressed Class Space,type=MemoryPool") 
            			|| curObjectName.startsWith("java.lang:name=Metaspace,type=MemoryPool") 
            			|| curObjectName.startsWith("java.lang:name=G1 Young Generation,type=GarbageCollector") 
            			|| curObjectName.startsWith("java.lang:name=G1 Old Generation,type=GarbageCollector")) {            		
            			continue;
            	}
            	// Order matters: the attributes are collected, sent, logged, then cleared. The
            	// shared map must be empty before the next MBean so values don't carry over.
            	writeAttributes(instance.getObjectName());
            	sendInstrumentationMetricsToNewRelic();
                logInstrumentationMetricsToFile(m_eventAttributes);
            	m_eventAttributes.clear();
            } 
            catch (RuntimeMBeanException | InstanceNotFoundException
					| IntrospectionException | AttributeNotFoundException | ReflectionException
					| MBeanException e) {
                 LOG.error("Exceptions on collecting MBean (Instrumentation Library Version 3.0.1)-"
                 		+instance.getObjectName() +": " + e.getMessage());
                 m_eventAttributes.clear();
            }         
        }
	}
	
    public String convertMapToString(Map<String, Object> map) {
        return map.keySet().stream()
          .map(key -> key + "=" + map.get(key))
          .collect(Collectors.joining(", ", "{", "}"));
    }
    
    public String convertMapToJsonString(Map<String, Object> map) {
    	ObjectMapper objectMapper = new ObjectMapper();
    	String json = "";
    	try {
			json = objectMapper.writeValueAsString(map);
		} catch (JsonProcessingException e) {
			LOG.error("Exception in method convertMapToJsonString: " + e.getMessage());
		}   	
    	return json;
    }
     
    /**
     * Collects the attributes of the given MBean into the event attributes.
     * CompositeDataSupport values are flattened into "attribute.key" entries.
     */
    
    private void writeAttributes(ObjectName objectName) throws InstanceNotFoundException, IntrospectionException, ReflectionException, AttributeNotFoundException, MBeanException {


    	MBeanInfo info = m_mBeanServer.getMBeanInfo(objectName);

        MBeanAttributeInfo[] attrInfo = info.getAttributes();
        
        String mbeanName = objectName.getKeyProperty("name");
        String mbeanType = objectName.getKeyProperty("type");
        String mbeanDomainName = objectName.getDomain();
        String instrumentedName = null;
        
        // Only MBeans in this domain expose InstrumentedName. For those, the one-minute counters
        // are flushed after being read.
        if (mbeanDomainName.equals("com.elverel.instrumentation")) {
        	instrumentedName = (String) m_mBeanServer.getAttribute(objectName, "InstrumentedName");
        }
        
        // Default missing key properties to empty strings
        if (mbeanName == null) {
        	mbeanName = "";
        } 
        if (mbeanType == null) {
        	mbeanType = "";
        }
        
        // Skip memory pool MBeans
        if (mbeanType != null && !mbeanType.equalsIgnoreCase("MemoryPool")) {
        	
            for (MBeanAttributeInfo attr : attrInfo) {
            	
                String attribute = attr.getName();
                // filter out Password attributes
                if (attribute.equals("Password")) continue;
                
                Object value = m_mBeanServer.getAttribute(objectName, attribute);
  
                // Composite values are flattened into one entry per key, named "attribute.key".
                // For example HeapMemoryUsage becomes HeapMemoryUsage.used, HeapMemoryUsage.max,
                // and so on.
                if (value != null && value.getClass().getName().equals("javax.management.openmbean.CompositeDataSupport")) {
                    CompositeDataSupport cds = (CompositeDataSupport) value;
                    for (String s : cds.getCompositeType().keySet()) {
                        String ns = attribute + '.' + s;
                        // For these two MBean names, the P10, P25, P75 and P90 entries are dropped
                        // and the other composite keys are kept.
                        if  ((mbeanName.equals("vizqlservice") || mbeanName.equals("dataserver")) && 
                        		(ns.endsWith("P10") || ns.endsWith("P75") || ns.endsWith("P25") || ns.endsWith("P90"))) continue; 
                        m_eventAttributes.put(ns, cds.get(s));
                    }
                } else {
                	m_eventAttributes.put(attribute, value);
                	// The value is stored before the counter is flushed. Each read therefore
                	// reports the count since the previous flush, which is roughly one collection
                	// interval.
                	if (instrumentedName != null && (attribute.equals("InvocationCountInOneMinute") || attribute.equals("ExceptionCountInOneMinute"))) {
                		resetCounter(objectName, attribute);
                	}
                }               
                	
            }
            // The identifying fields are written last, so they overwrite any MBean attribute with
            // the same name.
            m_eventAttributes.put("pod_name", this.m_podName);
            m_eventAttributes.put("Worker", this.m_workerName);
            m_eventAttributes.put("Domain", mbeanDomainName);
            m_eventAttributes.put("Type",mbeanType);
            m_eventAttributes.put("MBeanName",mbeanName);
            m_eventAttributes.put("ObjectName", objectName);
        }

	}
	

    public void start() {
    	NewRelic.getAgent().getLogger().log(Level.INFO, "Instrumentation: Starting the NR thread for"+m_appName);
    	
    	// The thread object is created only on the first start, and not at all when neither
    	// forwarding nor logging is enabled. The isAlive check keeps a second start from
    	// launching it again.
    	if (m_thread == null && (m_validNewRelicConfig || !"false".equals(m_instrumentationMetricsLoggingFlag))) {
			m_thread = new Thread( new Runnable() {
				public void run() {
					// The loop has no exit. An InterruptedException is logged and the next round
					// begins. With an empty domain list, each round only sleeps.
					while (true) {
						try {
							for (String s : m_mbeanDomain_list) {
								collect(s);
							}
							// m_delayTime is 60_000 ms, so there is one collection round per
							// minute.
							Thread.sleep(m_delayTime);
						}
						catch (InterruptedException e) {
							LOG.error( e.getMessage());
						}
					}
				}
			});
		}
		if (m_thread != null && !m_thread.isAlive()) {
			// As a daemon thread, the collector does not keep the JVM alive.
			m_thread.setDaemon(true);
			m_thread.setUncaughtExceptionHandler(m_handler);
			m_thread.setName("JMXClientThread"+m_appName);
			m_thread.start();
		}     	
    }
    
    private void resetCounter(ObjectName objectName, String counter) {
    	JMX.newMBeanProxy(m_mBeanServer, objectName, InstrumentedMethodMBean.class).flushCounter(counter);
    }
    
    private ArrayList<String> getDomainList() {
    	ArrayList<String> domainPatternArr = new ArrayList<String>();
    	try {    		
    		InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream("JMXMetricsConfiguration.json");
    		String instrumentationServiceName = System.getProperty("instrumentationServiceName");   // instrumentationServiceName=ServiceName is set under JAVA_OPT -D
    		ObjectMapper mapper = new ObjectMapper();
        	JsonNode jsonNode = mapper.readValue(in, JsonNode.class);        
        	// If the system property is unset or names no key in the file, the "generic" entry is
        	// used. Any failure, including a missing file, logs the error and yields an empty or
        	// partial list.
        	if (instrumentationServiceName == null || jsonNode.get(instrumentationServiceName) == null) {
        		LOG.warn(String.format("ServicName %s cannot be found in JMXMetricsConfiguration.json file, Will use default generic domain patterns.", instrumentationServiceName));
        		instrumentationServiceName = "generic";
        	}
        	for(JsonNode domainPattern : jsonNode.get(instrumentationServiceName)) {
           		domainPatternArr.add(domainPattern.textValue());
    		}
    	}
    	catch(Exception e){
    		LOG.error(String.format("Get domain list error: %s .", e.getMessage()));
    	}
    	return domainPatternArr;
    }
    
    /**
     * Get the instrumentationMetricsLoggingFlag from the instrumentationJMXLoggingEnabled system property.
     */
    private String getInstrumentationMetricsLoggingFlag() {
    	String instrumentationMetricsLoggingFlag = "false";
    	try {
    		// Returns null when the property is unset, and logInstrumentationMetricsToFile treats
    		// null as enabled.
    		instrumentationMetricsLoggingFlag = System.getProperty("instrumentationJMXLoggingEnabled");
    	}catch(Exception e) {
    		LOG.error(String.format("Get instrumentationJMXLoggingEnabled flag error: %s .", e.getMessage()));
    	}
    	return instrumentationMetricsLoggingFlag;
    }
    
    private boolean getInstrumentationMetricsJsonLoggingFlag() {
    	boolean instrumentationJsonMetricsLoggingFlag  = false;
    	try {
    		String isJsonMetricsLoggingEnabled = System.getProperty("instrumentationJMXJsonLoggingEnabled");
    		// An unset property throws on equals, and the catch leaves the flag false. Only the
    		// exact string "true" enables JSON output.
    		instrumentationJsonMetricsLoggingFlag = isJsonMetricsLoggingEnabled.equals("true");
    	}catch(Exception e) {
    		LOG.error(String.format("Get instrumentationJMXJsonLoggingEnabled flag error: %s .", e.getMessage()));
    	}    	
    	return instrumentationJsonMetricsLoggingFlag;
    }
    
    private void logInstrumentationMetricsToFile(Map<String, Object> attributes) {
    	// An explicit "false" always suppresses logging. Unset or "true" enables it. Any other
    	// value logs only when the NewRelic config is valid.
    	if (m_instrumentationMetricsLoggingFlag!=null && m_instrumentationMetricsLoggingFlag.equals("false")) return;
    	if (m_validNewRelicConfig || m_instrumentationMetricsLoggingFlag==null || m_instrumentationMetricsLoggingFlag.equals("true")) {
    		if (m_instrumentationMetricsJsonLoggingFlag) {
    			LOG.info(convertMapToJsonString(attributes));
    		}else {
    			LOG.info(convertMapToString(attributes));
    		}
    	}
    }

    private void sendInstrumentationMetricsToNewRelic() {
    	// Sending needs a valid config, which includes jmx_collection_flag being true. File
    	// logging is decided separately.
    	if (m_validNewRelicConfig) {
    		NewRelic.getAgent().getInsights().recordCustomEvent(m_instrumentationEventName, m_eventAttributes);
    	}
    }
}
