/*
 * Turns dotted instrumentation names into JMX object names on the platform MBean server, registers
 * method metrics under them and looks them up again as proxies. A name is split on dots into
 * sanitized parts; all but the last become ordered keys 00, 01, ... and the last becomes the name
 * key, so related metrics group into one tree. Registration and lookup go through the same naming
 * path, so a name registered here is found again with the same string.
 */
package com.elverel.instrumentation;

import java.lang.management.ManagementFactory;
import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import javax.management.MBeanRegistrationException;
import javax.management.MBeanServer;
import javax.management.MBeanServerInvocationHandler;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.OperationsException;

import org.aspectj.lang.reflect.MethodSignature;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class InstrumentationUtil {

  public static final String DEFAULT_JMX_DOMAIN = InstrumentationAspect.class.getPackage().getName();
  public static final String TYPE_METHODS = "methods";
  public static final String TYPE_METERS = "meters";
  public static final String TYPE_GAUGES = "gauges";
  public static final String TYPE_HISTOGRAMS = "histograms";

  private static final Logger LOG = LoggerFactory.getLogger(InstrumentationUtil.class);
  /**
   * Any character outside letters, digits, underscore and hyphen is replaced in each name part.
   */
  private static final Pattern INVALID_NAME_PATTERN = Pattern.compile("[^a-zA-Z0-9_\\-]");
  private static final MBeanServer SERVER = ManagementFactory.getPlatformMBeanServer();
  private static final Object REGISTRATION_LOCK = new Object();

  private InstrumentationUtil() {
    // Ignored.
  }

  /**
   * Returns a MBean containing cumulative, and rolling interval metrics about
   * a single method, or null if none is registered under that name.
   */
  public static InstrumentedMethodMBean getMethodMBean(String instrumentedName) {
    ObjectName objectName = getMethodMBeanName(instrumentedName);
    // A name that sanitizes to no parts gives null, and an unregistered one also returns null
    // rather than a proxy to a missing bean.
    if (objectName == null || !SERVER.isRegistered(objectName))
    {
      return null;
    }
    return getMethodMBean(objectName);
  }

  public static String subdomain(String name) {
    return String.format("%s.%s", DEFAULT_JMX_DOMAIN, name);
  }

  /**
   * Returns a collection of MBeans containing invocation metrics about
   * multiple methods using a naming prefix dot value.
   */
  public static Collection<InstrumentedMethodMBean> getMethodMBeans(String instrumentedPrefix) {
    Collection<InstrumentedMethodMBean> ret = new ArrayList<InstrumentedMethodMBean>();
    List<String> parts = getNameParts(instrumentedPrefix);
    try {
      // Query names.
      Set<ObjectName> names = SERVER.queryNames(new ObjectName(buildMethodFilter(parts)), null);
      for (ObjectName name : names) {
        ret.add(getMethodMBean(name));
      }
      return ret;
    }
    catch (MalformedObjectNameException x) {
      throw new AssertionError(x);
    }
  }

  private static InstrumentedMethodMBean getMethodMBean(ObjectName objectName) {

    return MBeanServerInvocationHandler.newProxyInstance(SERVER, objectName, InstrumentedMethodMBean.class, false);
  }

  static ObjectName getMethodMBeanName(final String name){
    return getMBeanName(DEFAULT_JMX_DOMAIN, TYPE_METHODS, name);
  }

  static ObjectName getMBeanName(final String domain, final String type, final String name) {
    List<String> parts = getNameParts(name);
    // Names such as '' or ' . ' yield no parts, so there is no last part to use as the name key.
    if (parts.isEmpty()) {
      return null;
    }
    try {
      return new ObjectName(buildName(domain, type, parts));
    } catch (MalformedObjectNameException x) {
      // The name parts are sanitized, so this is not expected.
      throw new AssertionError(x);
    }
  }

  /**
   * The name will be split by '.', and a code name is constructed.
   * Each part of the name may contain invalid characters, which will be
   * substituted with '-'.
   */
  private static List<String> getNameParts(final String name) {
    List<String> parts = new ArrayList<>();
    // Remove invalid characters
    for (String part : name.split("\\.")) {
      part = part.trim();
      if (!part.isEmpty()) {
        part = INVALID_NAME_PATTERN.matcher(part).replaceAll("-");
        parts.add(part);
      }
    }
    return parts;
  }

  private static String buildName(final String domain, final String type, final List<String> parts) {
    // For type methods and parts [orders, create-new] this builds
    // 'domain:type=methods,00=orders,name=create-new'.
    StringBuilder sb = buildPrefix(domain, type, parts.subList(0, parts.size() - 1));
    sb.append("name=").append(parts.get(parts.size() - 1));
    return sb.toString();
  }

  private static String buildMethodFilter(final List<String> parts) {
    StringBuilder sb = buildPrefix(DEFAULT_JMX_DOMAIN, TYPE_METHODS, parts);
    // The trailing '*' after a comma makes a property-list pattern, so beans with more keys than
    // the prefix still match.
    sb.append("*");
    return sb.toString();
  }

  private static StringBuilder buildPrefix(final String domain, final String type, final List<String> parts) {
    StringBuilder sb = new StringBuilder();
    sb.append(domain);
    sb.append(":type=").append(type).append(',');
    for (int i = 0, sz = parts.size(); i < sz; i++) {
      // Use decimal format to make a human readable ordered JMX hierarchy.
      sb.append(new DecimalFormat("00").format(i)).append('=').append(parts.get(i)).append(',');
    }
    return sb;
  }

  static void registerJmx(InstrumentedMethod metrics, MethodSignature signature, String instrumentedName) {
    String method = signature.toLongString();
    try {
      ObjectName name = getMethodMBeanName(instrumentedName);
      // The lock makes the isRegistered check and registerMBean one step across threads calling
      // this method, so two methods with the same name cannot both pass the check.
      synchronized (REGISTRATION_LOCK) {
        if (name == null) {
          LOG.warn("Invalid @Instrumented name '{}' for '{}'", instrumentedName, method);
          name = defaultMethodBeanName(method);
        }
        if (SERVER.isRegistered(name)) {
          LOG.warn("Already registered @Instrumented name '{}' for '{}'", instrumentedName, method);
          // A second method with a name already in use falls back to its quoted long signature; if
          // that is taken too, registerMBean throws InstanceAlreadyExistsException, which is
          // logged below.
          name = defaultMethodBeanName(method);
        }
        try {
          LOG.info("Instrumenting '{}' as '{}'.", method, name.getCanonicalName());
        } catch (Exception e) {
        }
        SERVER.registerMBean(metrics, name);
      }
    }
    catch (OperationsException | MBeanRegistrationException x) {
      // A registration failure is only logged, so the method keeps running with metrics collected
      // but not visible in JMX.
      LOG.error("Cannot register MBean for " + method, x);
    }
  }

  private static ObjectName defaultMethodBeanName(String method)
      throws MalformedObjectNameException {

    // Quoting lets the long signature, with its spaces, parentheses and commas, be used as a name
    // value.
    return new ObjectName(MessageFormat.format("{0}:type={1},name={2}", DEFAULT_JMX_DOMAIN, InstrumentationUtil.TYPE_METHODS, ObjectName.quote(method)));
  }

}
