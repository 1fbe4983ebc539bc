package miveren.hlibs.java;

public interface F2<R, P1, P2> {
    R f(P1 a, P2 b);
}
