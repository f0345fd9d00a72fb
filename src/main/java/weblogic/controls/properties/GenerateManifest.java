package weblogic.controls.properties;

import com.bea.wlw.util.internal.WlwLogger;
import com.bea.xml.XmlOptions;

import java.io.File;
import java.lang.annotation.Annotation;
import java.lang.annotation.ElementType;
import java.lang.annotation.Target;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.beehive.controls.api.bean.AnnotationConstraints;
import org.apache.beehive.controls.api.bean.ControlBean;
import org.apache.beehive.controls.api.bean.ControlExtension;
import org.apache.beehive.controls.api.bean.ControlImplementation;
import org.apache.beehive.controls.api.bean.ControlInterface;
import org.apache.beehive.controls.api.properties.PropertySet;

import weblogic.j2ee.descriptor.wlw.AnnotatedClassBean;
import weblogic.j2ee.descriptor.wlw.AnnotatedFieldBean;
import weblogic.j2ee.descriptor.wlw.AnnotatedMethodBean;
import weblogic.j2ee.descriptor.wlw.AnnotationDefinitionBean;
import weblogic.j2ee.descriptor.wlw.AnnotationInstanceBean;
import weblogic.j2ee.descriptor.wlw.AnnotationManifestBean;
import weblogic.j2ee.descriptor.wlw.AnnotationManifestDocument;
import weblogic.j2ee.descriptor.wlw.EnumDefinitionBean;
import weblogic.j2ee.descriptor.wlw.MemberBean;
import weblogic.j2ee.descriptor.wlw.MemberDefinitionBean;

/**
 * Generates the annotation manifest of a classes directory: the annotations in it whose values
 * may be overridden at deployment.
 *
 * An annotation type may be overridden when it is meta-annotated
 * &#64;PropertySet(externalConfig=true) or &#64;AnnotationConstraints.AllowExternalOverride.
 * Every class whose type, declared fields or declared methods carry such an annotation is listed
 * with its component type and the annotation values; each such annotation type gets a definition
 * and each enum type used by one of its members gets an enum definition.
 *
 * The component type of a class is:
 *    "JWS"     when it carries an annotation named WebService (matched by simple name, since the
 *              web-service API is not on this module's classpath) or one of the web-service
 *              annotations of weblogic.controls.jws;
 *    "Control" for a control interface, extension or implementation, or a control bean;
 *    "Class"   otherwise.
 */
final class GenerateManifest
{
	private static final WlwLogger logger =
		WlwLogger.getInstance(GenerateManifest.class);

	/**
	 * Written as the manifest's version.
	 */
	private static final String VERSION = "1.0";
	private static final String CLASS_SUFFIX = ".class";
	/**
	 * The trailing dot makes only types inside that package count, not a package whose name merely
	 * begins the same.
	 */
	private static final String JWS_PACKAGE = "weblogic.controls.jws.";

	private GenerateManifest()
	{
	}

	/**
	 * Loads each .class file under classesDir with the loader and writes the manifest of the
	 * overridable annotations found to manifestFilePath, creating its directory. Classes that
	 * fail to load are skipped.
	 */
	static void doGenerate(String classesDir, 
						   String manifestFilePath, 
						   ClassLoader loader) throws Exception
	{
		List<String> classNames = new ArrayList<String>();
		collectClassNames(new File(classesDir), "", classNames);
		// Sorted so classes are listed in the same order on every run, whatever order listFiles
		// gives.
		Collections.sort(classNames);

		AnnotationManifestDocument doc = 
			AnnotationManifestDocument.Factory.newInstance();
		AnnotationManifestBean manifest = doc.addNewAnnotationManifest();
		manifest.setVersion(VERSION);

		// Insertion order keeps the definitions in the order the types are first met.
		Set<Class<?>> annotationTypes = new LinkedHashSet<Class<?>>();
		for (String className : classNames)
		{
			try
			{
				addClass(manifest, 
						 Class.forName(className, false, loader), 
						 annotationTypes);
			}
			catch (ClassNotFoundException | LinkageError e)
			{
				// LinkageError covers, for example, NoClassDefFoundError when a class refers to
				// something the loader cannot find. Only that class is dropped, not the run.
				logger.warn("Skipped class " + className + ": " + e);
			}
		}

		// Filled while the annotation definitions are written, so enum definitions come after
		// them, once per type.
		Set<Class<?>> enumTypes = new LinkedHashSet<Class<?>>();
		for (Class<?> type : annotationTypes)
		{
			addAnnotationDefinition(manifest, type, enumTypes);
		}
		for (Class<?> type : enumTypes)
		{
			EnumDefinitionBean enumDef = manifest.addNewEnumDefinition();
			enumDef.setEnumClassName(type.getName());
			for (Object constant : type.getEnumConstants())
			{
				enumDef.addEnumValue1(((Enum<?>)constant).name());
			}
		}

		File manifestFile = new File(manifestFilePath);
		// The absolute form gives a bare file name a parent to create. mkdirs leaves an existing
		// directory as it is.
		manifestFile.getAbsoluteFile().getParentFile().mkdirs();
		XmlOptions options = new XmlOptions();
		options.setUseDefaultNamespace();
		options.setSavePrettyPrint();
		options.setSavePrettyPrintIndent(2);
		doc.save(manifestFile, options);
	}

	/**
	 * Adds the names of the classes under dir, prefix being the package path so far, e.g.
	 * "a/b/C$D.class" gives "a.b.C$D". package-info and module-info are left out.
	 */
	private static void collectClassNames(File dir, 
										  String prefix, 
										  List<String> names)
	{
		File[] files = dir.listFiles();
		// Null when dir does not exist or is not a directory. Nothing is added then.
		if (files == null)
		{
			return;
		}
		for (File file : files)
		{
			String name = file.getName();
			if (file.isDirectory())
			{
				// The package path grows one segment per level, e.g. "a." and then "a.b.".
				collectClassNames(file, prefix + name + ".", names);
			}
			else if (name.endsWith(CLASS_SUFFIX) && name.indexOf('-') < 0)
			{
				// A dash cannot occur in a class name, so this check alone leaves out
				// package-info.class and module-info.class.
				names.add(prefix + 
					name.substring(0, name.length() - CLASS_SUFFIX.length()));
			}
		}
	}

	/**
	 * Adds the class to the manifest if its type, fields or methods carry overridable
	 * annotations, and their types to annotationTypes. Everything is read by reflection before
	 * anything is added, so a class whose members fail to resolve leaves no partial entry.
	 */
	private static void addClass(AnnotationManifestBean manifest, 
								 Class<?> clazz, 
								 Set<Class<?>> annotationTypes)
	{
		List<Annotation> typeAnnotations = 
			overridable(clazz.getDeclaredAnnotations());
		
		Map<String, List<Annotation>> fields = 
			new LinkedHashMap<String, List<Annotation>>();
		// Sorted by name so the manifest does not depend on reflection order.
		Field[] declaredFields = clazz.getDeclaredFields();
		Arrays.sort(declaredFields, Comparator.comparing(Field::getName));
		for (Field field : declaredFields)
		{
			List<Annotation> found = overridable(field.getDeclaredAnnotations());
			if (found.size() > 0)
			{
				fields.put(field.getName(), found);
			}
		}

		// Overloads share a name, so they may give several entries with that name.
		List<String> methodNames = new ArrayList<String>();
		List<List<Annotation>> methods = new ArrayList<List<Annotation>>();
		Method[] declaredMethods = clazz.getDeclaredMethods();
		// Sorted by name as the fields are. The sort is stable, so overloads keep their reflection
		// order among themselves.
		Arrays.sort(declaredMethods, Comparator.comparing(Method::getName));
		for (Method method : declaredMethods)
		{
			List<Annotation> found = overridable(method.getDeclaredAnnotations());
			// Synthetic methods are made by the compiler and left out, even when they carry the
			// annotations.
			if (found.size() > 0 && !method.isSynthetic())
			{
				methodNames.add(method.getName());
				methods.add(found);
			}
		}

		// A class with no overridable annotation is not listed at all.
		if (typeAnnotations.isEmpty() && fields.isEmpty() && methods.isEmpty())
		{
			return;
		}

		AnnotatedClassBean annotated = manifest.addNewAnnotatedClass();
		annotated.setAnnotatedClassName(clazz.getName());
		annotated.setComponentType(componentType(clazz));
		for (Annotation a : typeAnnotations)
		{
			addInstance(annotated.addNewAnnotation(), a, annotationTypes);
		}
		for (Map.Entry<String, List<Annotation>> entry : fields.entrySet())
		{
			AnnotatedFieldBean field = annotated.addNewField();
			field.setFieldName(entry.getKey());
			for (Annotation a : entry.getValue())
			{
				addInstance(field.addNewAnnotation(), a, annotationTypes);
			}
		}
		// methodNames and methods were filled together, so the same index pairs a name with its
		// annotations.
		for (int i = 0; i < methods.size(); i++)
		{
			AnnotatedMethodBean method = annotated.addNewMethod();
			method.setMethodName(methodNames.get(i));
			for (Annotation a : methods.get(i))
			{
				addInstance(method.addNewAnnotation(), a, annotationTypes);
			}
		}
	}

	private static List<Annotation> overridable(Annotation[] annotations)
	{
		List<Annotation> result = new ArrayList<Annotation>();
		for (Annotation a : annotations)
		{
			Class<? extends Annotation> type = a.annotationType();
			PropertySet propertySet = type.getAnnotation(PropertySet.class);
			// Either meta-annotation makes the type overridable. A PropertySet counts only with
			// externalConfig true.
			if ((propertySet != null && propertySet.externalConfig()) ||
				type.isAnnotationPresent(
					AnnotationConstraints.AllowExternalOverride.class))
			{
				result.add(a);
			}
		}
		return result;
	}

	/**
	 * The component type, by the rule in the class comment.
	 */
	private static String componentType(Class<?> clazz)
	{
		// getAnnotations includes inherited annotations. JWS is checked before Control, so a class
		// that is both is JWS.
		for (Annotation a : clazz.getAnnotations())
		{
			Class<? extends Annotation> type = a.annotationType();
			if (type.getSimpleName().equals("WebService") ||
				type.getName().startsWith(JWS_PACKAGE))
			{
				return "JWS";
			}
		}
		if (clazz.isAnnotationPresent(ControlInterface.class) ||
			clazz.isAnnotationPresent(ControlExtension.class) ||
			clazz.isAnnotationPresent(ControlImplementation.class) ||
			ControlBean.class.isAssignableFrom(clazz))
		{
			return "Control";
		}
		return "Class";
	}

	/**
	 * Writes the annotation's type and the current value of each member, an array value as
	 * repeated member values.
	 */
	private static void addInstance(AnnotationInstanceBean instance, 
									Annotation a,
									Set<Class<?>> annotationTypes)
	{
		Class<? extends Annotation> type = a.annotationType();
		// Recorded so that every annotation type used gets one definition later.
		annotationTypes.add(type);
		instance.setAnnotationClassName(type.getName());
		for (Method member : members(type))
		{
			MemberBean memberBean = instance.addNewMember();
			memberBean.setMemberName(member.getName());
			Object value;
			try
			{
				// Needed for invoke to read a member of an annotation type that is not public.
				member.setAccessible(true);
				value = member.invoke(a);
			}
			catch (Exception e)
			{
				// It is unchecked and outside doGenerate's skip of classes, so one unreadable
				// value stops the whole run.
				throw new IllegalStateException(
					"Cannot read " + type.getName() + "." + member.getName(), e);
			}
			for (String text : toStrings(value))
			{
				memberBean.addMemberValue(text);
			}
		}
	}

	/**
	 * Writes the definition of an annotation type: the declarations its @Target allows (element
	 * type names separated by spaces, left out without @Target), and each member's name, type
	 * (the element type for an array), whether it is an array and its default. Enum types used
	 * by members are added to enumTypes.
	 */
	private static void addAnnotationDefinition(AnnotationManifestBean manifest, 
												Class<?> type,
												Set<Class<?>> enumTypes)
	{
		AnnotationDefinitionBean definition = 
			manifest.addNewAnnotationDefinition();
		definition.setAnnotationClassName(type.getName());
		Target target = type.getAnnotation(Target.class);
		if (target != null)
		{
			StringBuilder allowed = new StringBuilder();
			// Example: @Target({TYPE, METHOD}) gives "TYPE METHOD".
			for (ElementType elementType : target.value())
			{
				if (allowed.length() > 0)
				{
					allowed.append(' ');
				}
				allowed.append(elementType.name());
			}
			definition.setAllowedOnDeclaration(allowed.toString());
		}
		for (Method member : members(type))
		{
			MemberDefinitionBean memberDef = definition.addNewMemberDefinition();
			memberDef.setMemberName(member.getName());
			Class<?> memberType = member.getReturnType();
			boolean isArray = memberType.isArray();
			if (isArray)
			{
				// An array member is given by its element type plus the array flag. For example,
				// String[] gives java.lang.String and true.
				memberType = memberType.getComponentType();
			}
			memberDef.setMemberType(memberType.getName());
			memberDef.setIsArray1(isArray);
			if (memberType.isEnum())
			{
				enumTypes.add(memberType);
			}
			// Null for a member with no default. No default value is written then.
			if (member.getDefaultValue() != null)
			{
				for (String text : toStrings(member.getDefaultValue()))
				{
					memberDef.addDefaultValue(text);
				}
			}
		}
	}

	private static Method[] members(Class<?> annotationType)
	{
		// These are only the members the annotation type declares. They are sorted so instances
		// and definitions list them in the same order.
		Method[] members = annotationType.getDeclaredMethods();
		Arrays.sort(members, Comparator.comparing(Method::getName));
		return members;
	}

	/**
	 * An enum gives its constant name, a class its name, anything else String.valueOf; an array
	 * gives one string per element.
	 */
	private static List<String> toStrings(Object value)
	{
		List<String> result = new ArrayList<String>();
		// value is never null here, since annotation values and defaults cannot be null.
		if (value.getClass().isArray())
		{
			// Array.get boxes primitive elements, so an int[] of 1 and 2 gives "1" and "2".
			for (int i = 0; i < Array.getLength(value); i++)
			{
				result.add(toText(Array.get(value, i)));
			}
		}
		else
		{
			result.add(toText(value));
		}
		return result;
	}

	private static String toText(Object value)
	{
		if (value instanceof Enum)
		{
			return ((Enum<?>)value).name();
		}
		if (value instanceof Class)
		{
			// The binary name, e.g. a.b.C$D for a nested class.
			return ((Class<?>)value).getName();
		}
		return String.valueOf(value);
	}
}
