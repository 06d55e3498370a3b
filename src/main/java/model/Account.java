package model;

/** One row of the accounts list: the account's id, name, currency name and cash type. */
public class Account {
    private final long id;
    private final String title;
    private final String subtitle;
    private final int cashType;

    public Account(long id, String title, String subtitle, int cashType) {
        this.id = id;
        this.title = title;
        this.subtitle = subtitle;
        this.cashType = cashType;
    }

    public long getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public int getCashType() {
        return cashType;
    }
}
