/*
 * An immutable holder for one person: an id, a short name and a full name. All three are set once
 * in the constructor and are only read afterwards.
 */
package model;

/** One row of the persons (groups) list. */
public class Person {
    private final long id;
    private final String name;
    private final String fullName;

    public Person(long id, String name, String fullName) {
        this.id = id;
        this.name = name;
        this.fullName = fullName;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getFullName() {
        return fullName;
    }
}
