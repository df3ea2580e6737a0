/*
 * Lists inbox messages, bolding unread ones and giving each row a delete button. The button
 * deletes the message through the service and drops it from the list at once, without waiting for
 * a result. Tapping a row marks it read, then fetches each linked deal behind a progress dialog
 * and opens DealDetails. Each linked notification is also fetched, and its text is run as a URI
 * action or shown in a dialog. The static helpers take a Context so other screens can trigger the
 * same handling.
 */
package com.drarivio.android.ui.adapters;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.drarivio.android.ui.DrarivioApplication;
import com.drarivio.android.ui.R;
import com.drarivio.android.ui.activities.DealDetails;
import com.drarivio.android.ui.entities.OpenAction;
import com.drarivio.sdk.entities.Deal;
import com.drarivio.sdk.entities.InboxMessage;
import com.drarivio.sdk.services.Callback;
import com.drarivio.sdk.services.DealsService;
import com.drarivio.sdk.services.DeviceService;
import com.drarivio.sdk.services.InboxMessagesService;

import java.text.DateFormat;
import java.util.List;

public class InboxMessageAdapter extends DrarivioArrayAdapter<InboxMessage>
			implements DrarivioArrayAdapter.AdapterClickListener<InboxMessage> {

	private static DateFormat DATE_FORMAT = DateFormat.getDateInstance(DateFormat.SHORT);
	
	public InboxMessageAdapter(Context context, int resource, List<InboxMessage> objects) {
		super(context, resource, objects);
		setClickListener(this);
	}
	
	public InboxMessageAdapter(Context context, List<InboxMessage> objects) {
		this(context, R.layout.adapter_inbox_message, objects);
	}

	@Override
	protected void decorateView(View view, final InboxMessage object) {
		TextView alert = (TextView)view.findViewById(android.R.id.title);
		alert.setText(object.getAlertText());

		// Both typefaces are set explicitly because rows are reused; otherwise a read row could
		// keep the bold of an earlier new message.
		if (object.isNew()) {
			alert.setTypeface(null, Typeface.BOLD);
		}
		else {
			alert.setTypeface(null, Typeface.NORMAL);
		}
		
		TextView time = (TextView)view.findViewById(android.R.id.text1);
		time.setText(buildMessageTimeString(object));

		ImageButton delete = (ImageButton)view.findViewById(android.R.id.button1);
		delete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				InboxMessagesService.deleteMessage(object.getId(), null);
				removeItem(object);
			}
		});
	}

	@Override
	public void onItemClick(View view, InboxMessage inboxMessage) {
		InboxMessagesService.markMessageRead(inboxMessage.getId(), null);
		// Each deal id and notification id starts its own request, so a message with several links
		// can open several screens or dialogs.
		for (Long dealId : inboxMessage.getDeals()) {
			handleDeal(dealId, mContext);
		}
		for (Long notificationId : inboxMessage.getNotifications()) {
			handleNotification(notificationId, mContext);
		}
		// The row is marked opened locally and redrawn right away, without waiting for the read
		// request.
		inboxMessage.setOpened();
		notifyDataSetChanged();
	}

    public static void handleDeal(long id, final Context context) {
        // The indeterminate dialog is dismissed in both callbacks; on failure nothing else
        // happens.
        final ProgressDialog waiting = ProgressDialog.show(context, "Please wait...", "Loading Deal...", true);

        DealsService.getDeal(id, new Callback<Deal>(){

            @Override
            public void onSuccess(Deal result) {
                waiting.dismiss();

                Intent nextActivity = new Intent(context, DealDetails.class);
                nextActivity.putExtra("com.drarivio.android.ui.activities.DealDetails.EXTRA_DEAL", result);
                context.startActivity(nextActivity);
            }

            @Override
            public void onFailure(Throwable error) {
                waiting.dismiss();
            }

        });
    }

    public static void handleNotification(long id, final Context context) {

        DeviceService.getNotification(id, new Callback<String>(){

            @Override
            public void onSuccess(String result) {
                handleNotificationMessage(null, result, context);
            }

            @Override
            public void onFailure(Throwable error) {
                // Do nothing
            }});

    }

    public static void handleNotificationMessage(String title, String message, Context context) {

        // First test to see if the message is a url
        try {
            Uri uri = Uri.parse(message);
            // Text without a scheme throws here. That exception, and any other from parsing or
            // dispatch, is swallowed so the text falls through to the dialog.
            if (uri.getScheme() == null)
                throw new Exception();

            OpenAction openAction = OpenAction.fromUri(uri);
            DrarivioApplication app = (DrarivioApplication)context.getApplicationContext();
            app.getKioskActionHandler().parseAction(openAction, null, context);
            return;
        }
        catch (Exception e) {}

        // message is not a valid url so just display it
        if (message == null || message.trim().isEmpty()) {
            message = title;
            title = null;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, null);
        builder.show();
    }

    public static String buildMessageTimeString(InboxMessage object) {
    	return DATE_FORMAT.format(object.getDateCreated());
    }
}
