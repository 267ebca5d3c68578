/*
 * Subclass of AbActivity that adds no members or behavior.
 */
package collaboration.infrastructure.ui;

import collaboration.infrastructure.ui.andbase.AbActivity;

public class BaseActivity extends AbActivity
{
}
