package androidx.databinding;

/**
 * Stand-in for AndroidX data binding's DataBinderMapper, which no registry here serves: the base
 * of the module's generated mapper. Nothing calls a member of it, so it declares none.
 */
public abstract class DataBinderMapper {
}
