/*
 * Checks by reflection that each native method of three app classes has an @Implementation shadow
 * with equal name, parameters, return type and staticness, listing each one that has not.
 */
package stubs.natives;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;

import jp.co.renriza.dao.CommonDao;
import jp.co.renriza.utils.CipherUtils;
import jp.co.renriza.utils.DataMigrationUtils;

import org.junit.Test;
import org.robolectric.annotation.Implementation;

/**
 * A native method without its shadow does not fail under Robolectric: it silently returns
 * null/0/false. Every native of the app must have an @Implementation of the same signature.
 */
public class NativeShadowsTest {

    @Test
    public void everyNativeHasItsShadow() {
        assertEquals(Collections.emptySet(), missing(CommonDao.class, ShadowCommonDao.class));
        assertEquals(Collections.emptySet(), missing(CipherUtils.class, ShadowCipherUtils.class));
        assertEquals(Collections.emptySet(), missing(DataMigrationUtils.class, ShadowDataMigrationUtils.class));
    }

    private static Set<String> missing(Class<?> real, Class<?> shadow) {
        Set<String> out = new TreeSet<>();
        for (Method m : real.getDeclaredMethods()) {
            if (!Modifier.isNative(m.getModifiers())) {
                continue;
            }
            try {
                Method s = shadow.getDeclaredMethod(m.getName(), m.getParameterTypes());
                if (!s.isAnnotationPresent(Implementation.class) || !s.getReturnType().equals(m.getReturnType())
                        || Modifier.isStatic(s.getModifiers()) != Modifier.isStatic(m.getModifiers())) {
                    out.add(m.toString());
                }
            } catch (NoSuchMethodException e) {
                out.add(m.toString());
            }
        }
        return out;
    }
}
