package miveren.hlibs.java;

public interface F1<R, P> {
    R f(P p);
}
