// Stand-in for the application server's reader of overridden annotation member values.
package weblogic.metadata.management;

import java.lang.reflect.Array;
import java.lang.reflect.Proxy;
import java.util.Map;
import java.util.function.Function;

import weblogic.j2ee.descriptor.wl.AnnotationInstanceBean;

import static java.util.Map.entry;

/**
 * Reads a member of an overridden annotation, written in the descriptor as
 * {@code <member><member-name>timeout</member-name><member-value>3 s</member-value></member>}
 * (one member-value per element of an array).
 */
public final class AnnotationProxy
{
    private static final Map<Class<?>, Function<String, Object>> PARSERS = Map.ofEntries(
        entry(String.class, s -> s),
        entry(boolean.class, Boolean::valueOf), entry(Boolean.class, Boolean::valueOf),
        entry(char.class, s -> s.charAt(0)), entry(Character.class, s -> s.charAt(0)),
        entry(byte.class, Byte::valueOf), entry(Byte.class, Byte::valueOf),
        entry(short.class, Short::valueOf), entry(Short.class, Short::valueOf),
        entry(int.class, Integer::valueOf), entry(Integer.class, Integer::valueOf),
        entry(long.class, Long::valueOf), entry(Long.class, Long::valueOf),
        entry(float.class, Float::valueOf), entry(Float.class, Float::valueOf),
        entry(double.class, Double::valueOf), entry(Double.class, Double::valueOf));

    /** The member elements of an annotation element, read by the descriptor's bean handler. */
    private interface Members
    {
        Member[] getMembers();
    }

    private interface Member
    {
        String getMemberName();

        String[] getMemberValues();
    }

    private AnnotationProxy()
    {
    }

    /**
     * The member's value converted to the member type (strings, primitives and their wrappers,
     * enum constants by name, classes by name through the thread's context class loader, and
     * arrays of these), or null if the override does not set the member.
     */
    public static Object getValueForMember(String memberName, Class<?> memberType,
                                           AnnotationInstanceBean instance)
    {
        Members members = (Members) Proxy.newProxyInstance(Members.class.getClassLoader(),
            new Class<?>[] {Members.class}, Proxy.getInvocationHandler(instance));
        for (Member member : members.getMembers()) {
            if (memberName.equals(member.getMemberName()))
                return convert(member.getMemberValues(), memberType);
        }
        return null;
    }

    private static Object convert(String[] values, Class<?> type)
    {
        if (!type.isArray())
            return values.length == 0 ? null : convertOne(values[0], type);
        Object array = Array.newInstance(type.getComponentType(), values.length);
        for (int i = 0; i < values.length; i++)
            Array.set(array, i, convertOne(values[i], type.getComponentType()));
        return array;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object convertOne(String value, Class<?> type)
    {
        if (type.isEnum())
            return Enum.valueOf((Class) type, value);
        if (type == Class.class) {
            try {
                return Class.forName(value, false, Thread.currentThread().getContextClassLoader());
            }
            catch (ClassNotFoundException e) {
                throw new IllegalArgumentException("Unknown class in annotation override: " + value, e);
            }
        }
        Function<String, Object> parser = PARSERS.get(type);
        if (parser == null)
            throw new IllegalArgumentException("Annotation override of unsupported type " + type.getName());
        return parser.apply(value);
    }
}
