package miveren.hlibs.java;

public interface A1<T1, T2> {
    void a(T1 a, T2 b);
}
