// Stand-in for Minecraft's NbtCompound (class_2487): named ints, doubles, strings, lists and compounds.
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;

public class class_2487 implements class_2520 {
    /** Each value is an Integer, a Double, a String or an NbtElement. */
    final Map<String, Object> values = new LinkedHashMap<>();

    @Override
    public byte method_10711() { return 10; }

    /** putInt */
    public void method_10569(String key, int value) { values.put(key, value); }
    /** putDouble */
    public void method_10549(String key, double value) { values.put(key, value); }
    /** putString */
    public void method_10582(String key, String value) { values.put(key, value); }
    /** put */
    public class_2520 method_10566(String key, class_2520 element) {
        return values.put(key, element) instanceof class_2520 old ? old : null;
    }
    /** contains */
    public boolean method_10545(String key) { return values.containsKey(key); }
    /** getInt: 0 when absent */
    public int method_10550(String key) { return values.get(key) instanceof Integer i ? i : 0; }
    /** getDouble: 0 when absent */
    public double method_10574(String key) { return values.get(key) instanceof Double d ? d : 0; }
    /** getString: empty when absent */
    public String method_10558(String key) { return values.get(key) instanceof String s ? s : ""; }
    /** getCompound: empty when absent */
    public class_2487 method_10562(String key) { return values.get(key) instanceof class_2487 c ? c : new class_2487(); }
    /** getList: the list whose elements have this type, empty otherwise */
    public class_2499 method_10554(String key, int type) {
        return values.get(key) instanceof class_2499 l && (l.isEmpty() || l.get(0).method_10711() == type) ? l : new class_2499();
    }
}
