package miveren.hlibs.java;

public interface Callback<T> {
    void call(T t);
}
