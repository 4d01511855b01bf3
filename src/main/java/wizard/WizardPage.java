package wizard;

import app.ui.Item;

/**
 * One page of a setup wizard's pager, as the wizard creates it for each page index.
 */
public class WizardPage implements Item {
}
