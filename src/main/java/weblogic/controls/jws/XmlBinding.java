/*
 * Defines runtime-retained annotations that bind a method's return value and its parameters to
 * XML, each through one string value. BindingParms has an empty target list, so it cannot annotate
 * any declaration and serves only as a member type holding a schema element, an XQuery file path
 * and Java types.
 */
package weblogic.controls.jws;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.apache.beehive.controls.api.bean.AnnotationMemberTypes;

public interface XmlBinding 
{
	//return value xml bindings
	@Retention(value=RetentionPolicy.RUNTIME)
	@Target(value=ElementType.METHOD)
	public @interface ReturnXml {  	
		String value();
	}

	//parameter xml bindings
	@Retention(value=RetentionPolicy.RUNTIME)
	@Target(value=ElementType.METHOD)
	public @interface ParameterXml {  	
		String value();
	}

	//return value and parameter xml bindings
	@Retention(RetentionPolicy.RUNTIME)
	@Target( {}) 
	public @interface BindingParms {
		@AnnotationMemberTypes.QName
		String schemaElement();
		@AnnotationMemberTypes.FilePath
		String xQueryRef();
		Class[] includeJavaTypes();
	}
	
}
