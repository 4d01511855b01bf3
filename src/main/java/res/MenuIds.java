package res;

import com.milerio.inventory.android.R;

/**
 * Resource ids, as the generated R class gives them.
 */
public final class MenuIds
{
	public static final int iab_list_menu = R.menu.iab_list_menu;
}
