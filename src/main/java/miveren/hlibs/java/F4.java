package miveren.hlibs.java;

public interface F4<R, P1, P2, P3, P4> {
    R f(P1 a, P2 b, P3 c, P4 d);
}
