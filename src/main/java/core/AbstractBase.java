/*
 * Declares an empty public abstract base implementing Contract, adding no members.
 */
package core;

import api.Contract;

public abstract class AbstractBase implements Contract {
}
