/*
 * Declares an empty package-private abstract type implementing only Runnable.
 */
package context;

abstract class AbstractRunnable implements Runnable {
}
