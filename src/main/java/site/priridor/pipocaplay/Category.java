package site.priridor.pipocaplay;

/**
 * One catalog category. type is the content type it was loaded for ("movie", "series" or "live").
 * Null values are stored as "".
 */
public final class Category {
    public final String id;
    public final String name;
    public final String type;

    public Category(String id, String name, String type) {
        this.id = id == null ? "" : id;
        this.name = name == null ? "" : name;
        this.type = type == null ? "" : type;
    }
}
