/*
 * Reads JavaBean getters only; the container's DynamicBeans also resolves Map entries.
 */
package atg.beans;

import java.beans.Introspector;
import java.beans.PropertyDescriptor;

/**
 * Stand-in for the container's bean access: a property's value through the bean's getter.
 */
public class DynamicBeans {

  public static Object getPropertyValue(Object pBean, String pName) throws PropertyNotFoundException {
    try {
      for (PropertyDescriptor property : Introspector.getBeanInfo(pBean.getClass()).getPropertyDescriptors()) {
        if (property.getName().equals(pName) && property.getReadMethod() != null) {
          return property.getReadMethod().invoke(pBean);
        }
      }
    } catch (ReflectiveOperationException | java.beans.IntrospectionException e) {
      throw new PropertyNotFoundException(pName + ": " + e);
    }
    throw new PropertyNotFoundException("No property " + pName + " in " + pBean.getClass().getName());
  }
}
