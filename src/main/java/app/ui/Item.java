package app.ui;

/**
 * The model of one page that {@link ItemPagerAdapter} shows in an {@link ItemFragment}.
 */
public interface Item {
}
