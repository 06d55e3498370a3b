/*
 * Immutable value object for one transaction category: id, display name, comment, icon id and a
 * color int used directly as a tint. All values are set once by the constructor and only read
 * through getters.
 */
package finance.categories;

// ПРОСМОТР КАТЕГОРИИ ТРАНЗАКЦИИ
public class Category {

    private final long id;
    private final String name;
    private final String comment;
    private final int iconId;
    private final int color;

    public Category(long id, String name, String comment, int iconId,int color) {
        this.id = id;
        this.name = name;
        this.comment = comment;
        this.iconId = iconId;
        this.color = color;
    }

    public int getColor() {
        return color;
    }

    public String getComment() {
        return comment;
    }

    public long getId() {
        return id;
    }

    public int getIconId() {
        return iconId;
    }

    public String getName() {
        return name;
    }
}
