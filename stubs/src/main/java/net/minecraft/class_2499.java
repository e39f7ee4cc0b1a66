// Stand-in for Minecraft's NbtList (class_2499): a list of NBT elements of one type.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_2499 extends java.util.AbstractList<class_2520> implements class_2520 {
    private final List<class_2520> elements = new ArrayList<>();

    @Override
    public byte method_10711() { return 9; }

    @Override
    public class_2520 get(int index) { return elements.get(index); }

    @Override
    public int size() { return elements.size(); }

    @Override
    public void add(int index, class_2520 element) { elements.add(index, element); }

    @Override
    public class_2520 set(int index, class_2520 element) { return elements.set(index, element); }

    @Override
    public class_2520 remove(int index) { return elements.remove(index); }

    /** getCompound: empty when the element is not a compound */
    public class_2487 method_10602(int index) {
        return index >= 0 && index < size() && get(index) instanceof class_2487 c ? c : new class_2487();
    }
}
