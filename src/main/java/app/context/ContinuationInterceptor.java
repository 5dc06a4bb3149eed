package app.context;

/** The element that decides where work resumes; a context keeps it outermost. */
public interface ContinuationInterceptor extends Element {
}
