package miveren.hlibs.java;

public interface A<T> extends Callback<T> {
    void a(T t);

    @Override
    default void call(T t) {
        a(t);
    }
}
