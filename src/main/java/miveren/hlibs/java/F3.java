package miveren.hlibs.java;

public interface F3<R, P1, P2, P3> {
    R f(P1 a, P2 b, P3 c);
}
