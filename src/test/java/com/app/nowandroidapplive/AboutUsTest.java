package com.app.nowandroidapplive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.Test;

/** About us: reached from the menu, shows the about text. */
public class AboutUsTest extends ScreenTestBase {

	@Test
	public void menuOpensTheAboutText() {
		pick(R.id.action_about_us);
		TextView text = find("ABOUT_US_FRAGMENT", R.id.txtmakedifference);
		assertEquals(main.getString(R.string.txt_make_difference), text.getText().toString());
		assertEquals("About Us", main.getActionBar().getTitle());
		assertFalse(shown(R.id.action_about_us));
		assertTrue(shown(R.id.action_share_app));
	}
}
