package app.function;

/** One step of a fold over context elements. */
public interface FoldOperation {
    Object combine(Object acc, Object element);
}
