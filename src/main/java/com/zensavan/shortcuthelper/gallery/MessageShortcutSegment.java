/*
 * Builds a launcher shortcut that sends a message, either as an SMS through a smsto: ACTION_SENDTO
 * intent or as a plain-text ACTION_SEND, depending on a checkbox. onAttached lists the apps that
 * can handle the current base intent and wires the parameter list, icon chooser and name segment.
 * The final intent is built later in createIntent(boolean) from the chosen app, the parameter
 * values and the message text. Toggling the checkbox flips useSms and reloads the app list so it
 * matches the intent kind. Parameter edits go out through onTypeChanged to a dialog and come back
 * through onValueChanged.
 */
package com.zensavan.shortcuthelper.gallery;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;

import app.dialog.AlertDialogFragment;
import app.segment.FragmentBuilder;
import app.segment.ListHeightSegment;
import app.segment.Segment;

import com.zensavan.shortcuthelper.MainActivity;
import com.zensavan.shortcuthelper.R;
import com.zensavan.shortcuthelper.ui.AppActivityList;
import com.zensavan.shortcuthelper.ui.MessageTypeAdapter;
import com.zensavan.shortcuthelper.ui.MultiTypeAdapter;
import com.zensavan.utilities.single.CallbackController;
import com.zensavan.utilities.single.FragmentCallback;
import com.zensavan.utilities.single.Single;

public class MessageShortcutSegment extends Segment implements AdapterView.OnItemClickListener,
	IconChooser.BitmapSource, MessageTypeAdapter.TypeChangeListener, CallbackController.ArgsCallback, CompoundButton.OnCheckedChangeListener, ShortcutNameSegment.ShortcutIntentProvider {

	private AppActivityList chooser;
	private MultiTypeAdapter appAdapter;
	private MessageTypeAdapter parameters;

	/**
	 * Starts false, so the first app list is built for ACTION_SEND handlers; only onCheckedChanged
	 * changes it.
	 */
	private boolean useSms;

	/**
	 * Base intent used both to query the app list and as the starting point of the shortcut
	 * intent, so the chosen app is one that resolved this same intent kind.
	 */
	private Intent createIntent() {
		Intent intent;
		if (this.isUseSms()) {
			Uri uri = Uri.parse("smsto:" + "0800000000" + "," + "00000000");
			intent = new Intent(Intent.ACTION_SENDTO, uri);
		} else {
			intent = new Intent();
			intent.setAction(Intent.ACTION_SEND);
			intent.putExtra(Intent.EXTRA_TEXT, "");

			// правильный тип
			intent.setType("text/plain");
		}
		return intent;
	}

	private boolean isUseSms() {
		return useSms;
	}

	/**
	 * Static factory describing how the host instantiates this segment; the tag and main segment
	 * name are both "MessageShortcut".
	 */
	public static FragmentBuilder createSegment(Single host) {
		FragmentBuilder builder = new FragmentBuilder();
		builder.setTag("MessageShortcut");
		builder.setSegmentClass(MessageShortcutSegment.class);
		builder.setMainSegmentName("MessageShortcut");
		builder.setRootLayoutId(R.layout.segment_shortcut_message);
		builder.setTitle(host.getString(R.string.IntroActivity_add_message_shortcut));
		return builder;
	}

	@Override
	protected void onAttached() {
		super.onAttached();

		this.addChildSegment(new ListHeightSegment(), "listExpanderAppOpenIn", R.id.list_apps);

		// The adapter owns the AppActivityList; the header row is added before loading so it sits
		// ahead of the resolved apps.
		appAdapter = new MultiTypeAdapter(host);
		this.chooser = appAdapter.getManager();
		this.chooser.addHeaderItem(R.drawable.util_ic_green_robot, this.getString(R.string.TransmutationShortcut_systemRecordName));

		this.chooser.setFooter(R.layout.cell_segment_shortcut_message_noapps, null);
		// useSms is still false here, so this first query lists text/plain ACTION_SEND handlers.
		this.chooser.loadIntentWithMode(createIntent(), host.context.getPackageName(), 0);

		this.addChildSegment(new ListHeightSegment(), "listExpanderParameters", R.id.list_parameters);

		this.parameters = new MessageTypeAdapter();
		// Routes taps on parameter rows to onTypeChanged.
		this.parameters.listener = this;

		IconChooser drawables = IconChooser.attach(this, R.id.imagebutton_icon);
		drawables.setDrawableIcon(host.utils.getDrawable(R.drawable.ic_message_shortcut), 0);
		// This segment supplies the icon bitmap through getBitmap at index 0.
		drawables.setBitmapSource(this, 0);
		// This segment is passed as the ShortcutIntentProvider whose createIntent(boolean)
		// supplies the launched intent.
		ShortcutNameSegment configCover = ShortcutNameSegment.create(this, this, drawables, R.id.edit_name);
		configCover.setAnalyticsEvent("ACTION_ADD_MESSAGE_SHORTCUT");
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Guard skips a reload when the checkbox reports the state already in effect.
		if (this.useSms != isChecked) {
			this.useSms = isChecked;
			this.chooser.loadFromIntent(this.createIntent());
		}
	}

	@Override
	public Bitmap getBitmap() {
		// The chooser's selected bitmap is used only when isSelectedAppEntry() is false; otherwise
		// null is returned.
		if (!this.chooser.isSelectedAppEntry()) {
			return this.chooser.getSelectedBitmap();
		} else {
			return null;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Both lists share this listener, so the adapter identity tells which list was tapped.
		if (parent.getAdapter() == this.appAdapter) {
			this.appAdapter.setItemChecked(position, true);
		} else if (parent.getAdapter() == this.parameters) {
			this.parameters.editItem(position);
		}
	}

	@Override
	public Intent createIntent(boolean html) {
		Intent intent = this.createIntent();

		if (this.appAdapter.isEmpty()) {
			MainActivity.showStatusToast(host, false, R.string.MessageShortcut_noApp);
			return null;
		}

		// указываем конкретное приложение по выбору, для системного - можно поставить на запуск по умолчанию.
		if (!this.chooser.isSelectedAppEntry() && this.chooser.getSelectedResolveInfo() != null) {
			ResolveInfo resolveInfo = this.chooser.getSelectedResolveInfo();
			intent.setComponent(new ComponentName(resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name));
			host.logger.debug(this, "The shortcut will open in " + resolveInfo.activityInfo.packageName);
		}

		EditText editText = findView(R.id.edit_message);

		// Parameter slots 0, 1 and 2 hold address, subject and phone; null means the slot was not
		// filled.
		String address = parameters.getTextForType(0);
		String subject = parameters.getTextForType(1);
		String phone = parameters.getTextForType(2);

		// магия, почему-то это таскается по разным полям.
		if (subject != null) {
			intent.putExtra(Intent.EXTRA_SUBJECT, subject);
			// In SMS mode the subject is also put under the "subject" key besides EXTRA_SUBJECT.
			if (this.isUseSms()) {
				intent.putExtra("subject", subject);
			}
		}

		// The data URI from the base intent is replaced: with phone "12345" it becomes
		// smsto:12345, with no phone it is a bare smsto:.
		if (this.isUseSms()) {
			if (phone != null) {
				intent.setData(Uri.parse("smsto:" + phone));
			} else {
				intent.setData(Uri.parse("smsto:"));
			}
			intent.putExtra("sms_body", editText.getText().toString());
		}

		// Written in both modes, overwriting the empty EXTRA_TEXT of the send intent.
		intent.putExtra(Intent.EXTRA_TEXT, editText.getText().toString());

		// with addresses the original intent is wrapped into a forwarding shortcut
		if (!this.isUseSms() && address != null) {
			String intentUri = intent.toUri(0);
			intent = new Intent("shortcuthelper.intent.action.FORWARD_GENERAL_SHORTCUT");
			intent.putExtra("extra_intentUri", intentUri);
			intent.putExtra("extra_emails", address);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
		}

		return intent;
	}

	@Override
	public void onTypeChanged(int index, String currentValue) {
		// Opens the parameter editor for the tapped type with its current value and the types
		// still permitted; the edited value returns through onValueChanged.
		FragmentBuilder builder = MessageParameterFragment.buildConfig(host, index);
		builder.putString("paramValue", currentValue);
		builder.putIntArray("permittedTypes", parameters.getMissingTypes());
		builder.show(manager.getFragmentManager());
	}

	@Override
	protected void setRootView(View rootView) {
		super.setRootView(rootView);

		findView(R.id.button_helpSMS).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialogFragment dialog = new AlertDialogFragment();
				dialog.setTitle(getString(R.string.ALUtilities_gen_Help));
				dialog.setMessage(getString(R.string.MessageShortcut_useSmsHelp));
				dialog.setPositiveTitle(getString(R.string.ALUtilities_gen_Close));
				dialog.show(manager.getFragmentManager(), "HelpDialog");
			}
		});

		ListView listView = findView(R.id.list_apps);
		listView.setAdapter(appAdapter);
		listView.setOnItemClickListener(this);

		ListView listViewParams = findView(R.id.list_parameters);
		listViewParams.setAdapter(parameters);
		listViewParams.setOnItemClickListener(this);

		((CheckBox) findView(R.id.checkBox_smsType)).setOnCheckedChangeListener(this);
	}

	@Override
	public void applyTo(FragmentBuilder builder) {
		// Tags the created shortcut with id 7.
		builder.putLong("tag_id", 7L);
	}

	@FragmentCallback("43480c40-47db-4ec7-87bf-cf837859f956")
	public boolean onValueChanged(CallbackController builder) {
		// The callback's request code is passed as the parameter slot and its key as the new
		// value.
		parameters.putValue(builder.getRequestCode(), builder.getKey());
		return true;
	}
}
