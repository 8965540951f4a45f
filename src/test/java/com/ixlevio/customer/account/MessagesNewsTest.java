/*
 * Checks the message list opened from the bell, with paging on scroll, marking a message read when
 * it opens, and deleting in edit mode, then the news pages reached from the registration terms
 * link and the settings support rows. Page content is read from the data last given to the
 * WebView's loadDataWithBaseURL.
 */
package com.ixlevio.customer.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ixlevio.customer.R;

import org.junit.Test;

public class MessagesNewsTest extends AccountTestCase {

	private static View row(ListView list, int position) {
		return list.getAdapter().getView(position, null, list);
	}

	private static String title(ListView list, int position) {
		return ((TextView) row(list, position).findViewById(R.id.txt_msg)).getText().toString();
	}

	private static String footer(ListView list) {
		// The last adapter position is the footer, itself a TextView, so its own text is read.
		return ((TextView) row(list, list.getAdapter().getCount() - 1)).getText().toString();
	}

	private static String shownPage(Activity a) {
		return shadowOf((WebView) a.findViewById(R.id.wv_message)).getLastLoadDataWithBaseURL().data;
	}

	@Test
	public void messagesLoadMoreMarkReadOnOpenEditAndDelete() throws Exception {
		Activity mine = mine();
		click(mine, R.id.iv_information);
		Activity messages = follow(nextStarted(mine));
		ListView list = messages.findViewById(R.id.lst_messages);
		// rows 1..10 (unread first) and the footer
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 11);
		assertEquals("五一特惠", title(list, 0));
		// Scrolling to row 9 asks for the next page; the two extra messages make 13 positions with
		// the footer.
		list.setSelection(9);
		// rows 11..16 bring the last two; the footer offers more again, and the next page is empty
		waitFor(() -> list.getAdapter().getCount() == 13 && str(R.string.txt_footer_more).equals(footer(list)));
		// Scrolling further asks again; the empty page turns the footer to the no-more text.
		list.setSelection(11);
		waitFor(() -> str(R.string.txt_footer_no_more).equals(footer(list)));
		assertEquals("欢迎注册", title(list, 11));

		row(list, 0).performClick();
		Activity detail = follow(nextStarted(messages));
		waitFor(() -> "五一特惠".equals(text(detail, R.id.txt_title)));
		assertEquals("2024-05-02 09:00:00", text(detail, R.id.txt_time));
		assertTrue(shownPage(detail).contains("五一期间全场包邮"));
		// Opening the message changes the status the server returns for message 12 to "2".
		assertTrue(post("MessageManage/GetMessageDetial", "strMessageId=12").contains("\"MessageStatus\":\"2\""));

		// Edit mode shows the delete bar and a check box on each row.
		click(messages, R.id.btn_edit);
		assertEquals(View.VISIBLE, messages.findViewById(R.id.ll_delete).getVisibility());
		assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.chk_edit).getVisibility());
		((CheckBox) row(list, 0).findViewById(R.id.chk_edit)).setChecked(true);
		((CheckBox) row(list, 1).findViewById(R.id.chk_edit)).setChecked(true);
		click(messages, R.id.btn_delete);
		waitFor(() -> "优惠活动".equals(title(list, 0)));
		// Deleting the two checked messages leaves 11 positions, and the server returns an empty
		// array for message 11.
		assertEquals(11, list.getAdapter().getCount());
		assertEquals("[]", post("MessageManage/GetMessageDetial", "strMessageId=11"));
	}

	@Test
	public void newsFromRegistrationTermsAndSettingsSupportRows() throws Exception {
		Activity noLogged = accountTab();
		click(noLogged, R.id.btn_registration);
		Activity registration = follow(nextStarted(noLogged));
		click(registration, R.id.txt_security_info);
		Activity terms = follow(nextStarted(registration));
		waitFor(() -> "用户服务协议".equals(text(terms, R.id.txt_title)));
		assertEquals("用户服务协议", text(terms, R.id.txt_page_title));
		assertTrue(shownPage(terms).contains("注册即表示您同意本协议"));

		Activity mine = mine();
		click(mine, R.id.btn_settings);
		Activity settings = follow(nextStarted(mine));
		LinearLayout support = settings.findViewById(R.id.lst_support);
		// each row is followed by a divider
		waitFor(() -> support.getChildCount() == 6);
		for (int i = 0; i < 3; i++) {
			assertEquals(new String[] { "关于我们", "常见问题", "联系客服" }[i],
					((TextView) support.getChildAt(2 * i).findViewById(R.id.txt_support_name)).getText().toString());
		}
		support.getChildAt(2).performClick();
		Activity news = follow(nextStarted(settings));
		waitFor(() -> "常见问题".equals(text(news, R.id.txt_title)));
		assertEquals("2024-01-02 00:00:00", text(news, R.id.txt_time));
		assertTrue(shownPage(news).contains("保税仓发货"));
	}
}
