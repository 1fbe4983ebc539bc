package miveren.hlibs.java;

public interface A2<T1, T2, T3> {
    void a(T1 a, T2 b, T3 c);
}
