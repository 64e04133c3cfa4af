package cn.soldalix.groups.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.soldalix.groups.logic.transport.data.ApprovalMetaData;
import cn.soldalix.groups.logic.transport.data.ApprovalResp;
import cn.soldalix.groups.utils.GsonUtil;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

// Every class the retrofit interfaces of logic/api send or receive builds in the app's Gson, and an
// approval reply keeps the approver's name.
public class ReplyClassesTest {

    @Test
    public void everyReplyClassOfTheApiBuilds() throws Exception {
        Gson gson = GsonUtil.getGson();
        File dir = new File(ApprovalResp.class.getResource("/cn/soldalix/groups/logic/api").toURI());
        List<String> failures = new ArrayList<String>();
        for (String name : dir.list()) {
            if (!name.endsWith(".class") || name.contains("$")) {
                continue;
            }
            Class<?> api = Class.forName("cn.soldalix.groups.logic.api." + name.replace(".class", ""));
            if (!api.isInterface()) {
                continue;
            }
            for (Method m : api.getDeclaredMethods()) {
                List<Type> types = new ArrayList<Type>();
                collect(m.getGenericReturnType(), types);
                for (Type t : m.getGenericParameterTypes()) {
                    collect(t, types);
                }
                for (Type t : types) {
                    try {
                        gson.getAdapter(TypeToken.get(t));
                    } catch (RuntimeException e) {
                        failures.add(api.getSimpleName() + "." + m.getName() + ": " + e.getMessage());
                    }
                }
            }
        }
        assertTrue(failures.toString(), failures.isEmpty());
    }

    @Test
    public void approvalReplyKeepsTheApproversName() {
        ApprovalResp resp = GsonUtil.getGson().fromJson(
                "{\"code\":1,\"metaDatas\":[{\"name\":\"Wang Fang\",\"userId\":7}]}", ApprovalResp.class);
        ApprovalMetaData approver = resp.getMetaDatas().get(0);
        assertEquals("Wang Fang", approver.getName());
        assertEquals(Long.valueOf(7), approver.getMemberId());
    }

    /** The app's own classes a type names: the type's class and its type arguments. */
    private static void collect(Type t, List<Type> out) {
        if (t instanceof Class) {
            Class<?> c = (Class<?>) t;
            if (c.getName().startsWith("cn.soldalix.")) {
                out.add(c);
            }
        } else if (t instanceof ParameterizedType) {
            for (Type a : ((ParameterizedType) t).getActualTypeArguments()) {
                collect(a, out);
            }
        } else if (t instanceof GenericArrayType) {
            collect(((GenericArrayType) t).getGenericComponentType(), out);
        }
    }
}
