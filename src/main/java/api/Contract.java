package api;

/**
 * The contract that core.AbstractBase implements. No caller asks anything of it, so it declares no
 * members.
 */
public interface Contract {
}
