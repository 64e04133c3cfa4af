/*
 * Carries screen arguments in both directions. injectIntent loads a generated "$Autowire" class
 * for the target class and takes its ordered key list. It stores the positional arguments under
 * those keys through putValue, which picks the Bundle setter that matches each value's runtime
 * type. autowire does the reverse on the receiving side: it reads the Bundle's backing map by
 * reflection and copies each entry into the fragment field whose SimpleAutowire annotation names
 * that key. The two sides agree only through the key strings, and errors inside injectIntent and
 * autowire are caught and logged rather than thrown.
 */
package cn.soldalix.groups.utils;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;

import com.soldalix.SimpleAutowire;

import cn.soldalix.groups.ui.base.TitleBarFragment;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class ArgumentInjector {
    public static String TAG = "t0";

    /**
     * 从{@code keyCls}对应的Autowire类获取key，并按key的顺序将参数存入bundle
     *
     * @param intent the target {@link Intent}, receives the extras
     * @param keyCls the class whose generated Autowire class provides the keys
     * @param args   These parameters will be passed to the {@link Intent} as
     *               value of <tt>extra</tt> data. Noticed that the order of this
     *               parameters must be same with the order of the keys.<br>
     * @return a reference to the {@link Intent}
     */
    public static Intent injectIntent(final Intent intent, final Class<?> keyCls, final Object... args) {

        // A null args array or keyCls leaves the intent untouched, with no extras added.
        if (args == null) return intent;

        if (keyCls == null) return intent;

        List<Object> values = Arrays.asList(args);
        Bundle bundle = new Bundle();
        try {
            // Only the simple name is used. For a class named Foo this builds
            // "cn.soldalix.groups.autowire.Foo$Autowire", so classes with the same simple name in
            // different packages share one Autowire class.
            String name = keyCls.getSimpleName();
            StringBuilder clsStrBuf = new StringBuilder();
            // 生成的Autowire类的完整类名
            clsStrBuf.append("cn.soldalix.groups.autowire.");
            clsStrBuf.append(name);
            clsStrBuf.append("$Autowire");
            String impl_cls = clsStrBuf.toString();

            // The generated class must implement KeyProvider and have a public no-argument
            // constructor. If the class is missing, ClassNotFoundException goes to the catch
            // below, and the intent still receives an empty bundle.
            Class objCls = Class.forName(impl_cls);
            KeyProvider obj = (KeyProvider) objCls.newInstance();
            List<String> keysList = obj.getKeys();

            //避免传入的参数和根据KeyProvider获取到的key的数量不一致，导致将key赋值到错误的参数对应的value上
            if (keysList.size() != args.length) {
                FileLogger.debug(TAG, "injectIntent error: keys.size() != args.length");
                // Returning here skips putExtras, so after a count mismatch the intent carries
                // none of the arguments.
                return intent;
            }

            int iLen = keysList.size();
            for (int i = 0; i < iLen; ++i) {
                final String key = keysList.get(i);
                Object value = values.get(i);
                // A null argument is skipped but the index still advances, so later values stay
                // paired with their keys. For keys [id, name] and args (5, null), the bundle gets
                // only id=5.
                if (value != null) {
                    putValue(bundle, value, key);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            FileLogger.debug(TAG, "inject error" + e.getMessage());
        }

        // This line also runs after a caught exception, so a failure part way through still
        // attaches the values written before it.
        intent.putExtras(bundle);

        return intent;
    }

    public static void autowire(Bundle bundle, final TitleBarFragment target) {
        if (bundle == null) return;

        // The returned value is discarded. Reading any key makes the Bundle unpack its parcelled
        // contents, so mMap is filled before it is read by reflection below.
        bundle.getString("1");
        Class<?> bundleCls;
        // From Lollipop on, the map field is declared in Bundle's superclass BaseBundle, so
        // getDeclaredField has to look there. On older versions it is declared on Bundle itself.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            bundleCls = bundle.getClass().getSuperclass();
        } else {
            bundleCls = bundle.getClass();
        }
        try {
            Field mapField = bundleCls.getDeclaredField("mMap");
            mapField.setAccessible(true);
            Map<String, Object> objectMap = (Map) mapField.get(bundle);

            Class targetCls = target.getClass();
            Field[] fields = targetCls.getDeclaredFields();
            // The concrete class is scanned first, then each superclass up to but excluding
            // Object, so annotated fields declared in base fragments are filled too.
            boolean weAreOK = injectFields(target, objectMap, fields, false);
            targetCls = targetCls.getSuperclass();
            while (targetCls != null && targetCls != Object.class) {
                Field[] baseFields = targetCls.getDeclaredFields();
                weAreOK = injectFields(target, objectMap, baseFields, weAreOK);
                targetCls = targetCls.getSuperclass();
            }

        } catch (Exception e) {
            // Field.set throws IllegalArgumentException for a value whose type does not fit the
            // field. Landing here stops injection for all remaining fields, including those in
            // superclasses.
            e.printStackTrace();
        }

    }

    /**
     * The order of checks matters. String is tested before CharSequence so that strings use
     * putString, and ArrayList is tested before the Parcelable/Serializable fallback so that the
     * list setters are tried first. Boxed Boolean, Byte and Character values match no primitive
     * branch and fall through to putSerializable.
     */
    public static void putValue(Bundle bundle, Object value, String key) {
        if (value == null) return;

        //基本类型值自定义Extra
        if (value instanceof Integer) {
            bundle.putInt(key, Integer.parseInt(value.toString()));
        } else if (value instanceof Long) {
            bundle.putLong(key, Long.parseLong(value.toString()));
        } else if (value instanceof Double) {
            bundle.putDouble(key, Double.parseDouble(value.toString()));
        } else if (value instanceof Short) {
            bundle.putShort(key, Short.parseShort(value.toString()));
        } else if (value instanceof Float) {
            bundle.putFloat(key, Float.parseFloat(value.toString()));
        } else if (value instanceof String) {
            bundle.putString(key, (String) value);
        } else if (value instanceof CharSequence) {
            bundle.putCharSequence(key, (CharSequence) value);
            //数组类型值的Extra值
        } else if (value.getClass().isArray()) {
            if (int[].class.isInstance(value)) {
                bundle.putIntArray(key, (int[]) value);
            } else if (long[].class.isInstance(value)) {
                bundle.putLongArray(key, (long[]) value);
            } else if (double[].class.isInstance(value)) {
                bundle.putDoubleArray(key, (double[]) value);
            } else if (short[].class.isInstance(value)) {
                bundle.putShortArray(key, (short[]) value);
            } else if (float[].class.isInstance(value)) {
                bundle.putFloatArray(key, (float[]) value);
            } else if (String[].class.isInstance(value)) {
                bundle.putStringArray(key, (String[]) value);
            } else if (CharSequence[].class.isInstance(value)) {
                bundle.putCharSequenceArray(key, (CharSequence[]) value);
            } else if (Parcelable[].class.isInstance(value)) {
                bundle.putParcelableArray(key, (Parcelable[]) value);
            } else if (boolean[].class.isInstance(value)) {
                bundle.putBooleanArray(key, (boolean[]) value);
            } else if (byte[].class.isInstance(value)) {
                bundle.putByteArray(key, (byte[]) value);
            } else if (char[].class.isInstance(value)) {
                bundle.putCharArray(key, (char[]) value);
            } else {
                // Arrays of any other element type, such as Integer[], are stored with
                // putSerializable; every Java array implements Serializable, so the cast succeeds.
                bundle.putSerializable(key, (Serializable) value);
            }
            //ArrayList类型的值
        } else if (value instanceof ArrayList<?>) {
            ArrayList<?> list = (ArrayList<?>) value;
            // The element type is judged from the first element only. For example, a list that
            // starts with a String is stored with putStringArrayList whatever its later elements
            // are.
            if (list.isEmpty() == false) {
                if (list.get(0) instanceof Integer) {
                    bundle.putIntegerArrayList(key, (ArrayList<Integer>) list);
                    return;
                } else if (list.get(0) instanceof String) {
                    bundle.putStringArrayList(key, (ArrayList<String>) list);
                    return;
                } else if (list.get(0) instanceof CharSequence) {
                    bundle.putCharSequenceArrayList(key, (ArrayList<CharSequence>) list);
                    return;
                } else if (list.get(0) instanceof Parcelable) {
                    bundle.putParcelableArrayList(key, (ArrayList<? extends Parcelable>) list);
                    return;
                }
                // 其他元素类型按Serializable写入
                bundle.putSerializable(key, list);
                return;
            }

            //Parcelable或Serializable类型值的Extra
            if (value instanceof Parcelable) {
                bundle.putParcelable(key, (Parcelable) value);
            } else if (value instanceof Serializable) {
                bundle.putSerializable(key, (Serializable) value);
            } else {
                throw new IllegalArgumentException("不支持的参数类型！");
            }
        } else {
            //Parcelable或Serializable类型值的Extra
            if (value instanceof Parcelable) {
                bundle.putParcelable(key, (Parcelable) value);
            } else if (value instanceof Serializable) {
                bundle.putSerializable(key, (Serializable) value);
            } else {
                throw new IllegalArgumentException("不支持的参数类型！");
            }
        }
    }

    /**
     * The annotation's value is used as the map key. A missing or null entry leaves the field
     * unchanged. The flag becomes true once any field has been set, and that value is passed on
     * into the next superclass scan.
     */
    private static boolean injectFields(final TitleBarFragment target,
                                        final Map<String, Object> objectMap, final Field[] fields, boolean weAreOK)
            throws IllegalAccessException {
        for (final Field field : fields) {
            SimpleAutowire annoForAutowire = field.getAnnotation(SimpleAutowire.class);
            if (annoForAutowire == null) continue;

            field.setAccessible(true);
            Object fieldValue = objectMap.get(annoForAutowire.value());
            if (fieldValue != null) {
                weAreOK = true;
                field.set(target, fieldValue);
            }
        }
        return weAreOK;
    }

}
