/*
 * Collects the settings and parameters for a screen and turns them into an argument Bundle. That
 * Bundle becomes either a DialogSegment (buildFragment, show) or a SegmentFragment handed to the
 * NavigationManager found in a FragmentManager (navigateTo, addTo, showWhenReady). Setters fill
 * the fields and the lazily created parameters Bundle, and buildArguments reads them only when a
 * fragment is built, so setters must be called before that. putSpannable and readSpannable share
 * one nested-Bundle layout for styled text. The builder is Parcelable so it can itself travel in a
 * Bundle, but the object store is not written to the parcel.
 */
package app.segment;

import android.app.FragmentManager;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.ParcelableSpan;
import android.text.SpannableStringBuilder;

import com.zensavan.utilities.single.Single;
import com.zensavan.utilities.single.TaskExecutor;
import com.zensavan.utilities.single.ValueStore;

import app.dialog.NavigationManager;

import java.io.Serializable;
import java.util.ArrayList;

public class FragmentBuilder implements Parcelable {

	private String title;
	private String tag;
	private int rootLayoutId;
	private String mainSegmentName;
	private Class segmentClass;
	private Bundle parameters;
	private String layoutName;
	private ValueStore objectStore;

	/**
	 * Reverses putSpannable: returns null when no Bundle is stored under the name, otherwise
	 * rebuilds the text and reapplies each span at its saved start, end and flags. When any of the
	 * four entries is missing, the plain text comes back without spans.
	 */
	public static SpannableStringBuilder readSpannable(String spannableName, Bundle params) {
		Bundle paramBundle = params.getBundle(spannableName);
		if (paramBundle == null) {
			return null;
		} else {

			SpannableStringBuilder builder = new SpannableStringBuilder(paramBundle.getString("string"));

			Parcelable[] spans = paramBundle.getParcelableArray("spanObjects");
			int[] starts = paramBundle.getIntArray("spanStart");
			int[] ends = paramBundle.getIntArray("spanEnd");
			int[] flags = paramBundle.getIntArray("spanFlags");

			if (spans != null && starts != null && ends != null && flags != null) {

				// Indexing the other arrays by spans.length relies on putSpannable having written
				// four arrays of equal length.
				for (int i = 0; i < spans.length; i++) {
					builder.setSpan(spans[i], starts[i], ends[i], flags[i]);
				}
			}

			return builder;
		}
	}

	public static void putLayoutArg(ValueStore objectStore, String layoutName) {
		// Uses the same "dialogLayout" key that buildFragment writes when an object store is set.
		objectStore.putValue("dialogLayout", layoutName);
	}

	public FragmentBuilder() {
	}

	public FragmentBuilder setTitle(String title) {
		this.title = title;
		return this;
	}

	public void show(FragmentManager fragmentManager) {

		DialogSegment dialog = buildFragment();
		dialog.show(fragmentManager, tag);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Builds the common arguments first, then adds the layout name. With an object store, the name
	 * goes into the store and only a useObjectStore flag is put into the arguments; without one,
	 * the name goes into the arguments directly. With no layout name, neither entry is written.
	 */
	public DialogSegment buildFragment() {
		DialogSegment segment = new DialogSegment();
		Bundle args = buildArguments();

		if (layoutName != null) {
			if (objectStore != null) {
				objectStore.putValue("dialogLayout", layoutName);
				args.putBoolean("useObjectStore", true);
			} else {
				args.putString("dialogLayout", layoutName);
			}
		}

		segment.setArguments(args);
		return segment;
	}

	public void navigateTo(FragmentManager fragmentManager) {
		NavigationManager manager = NavigationManager.find(fragmentManager);
		if (manager != null) {
			manager.switchFragment(buildSegment(), tag);
		} else {
			// When no navigation manager is found the builder only logs, and nothing is shown.
			Single.instance.logger.debug(this, "Could not find navigation manager fragment");
		}
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	public SegmentFragment buildSegment() {
		SegmentFragment segment = new SegmentFragment();
		segment.setArguments(buildArguments());
		return segment;
	}

	public FragmentBuilder setParameters(Bundle parameters) {
		this.parameters = parameters;
		return this;
	}

	/**
	 * Created on first use, so the put methods work without a prior setParameters call; a later
	 * setParameters replaces every value put so far.
	 */
	public Bundle getParameters() {
		if (parameters == null) {
			parameters = new Bundle();
		}

		return parameters;
	}

	public FragmentBuilder setObjectStore(ValueStore objectStore) {
		this.objectStore = objectStore;
		return this;
	}

	public FragmentBuilder setLayoutName(String layoutName) {
		this.layoutName = layoutName;
		return this;
	}

	public FragmentBuilder putLong(String key, long value) {
		getParameters().putLong(key, value);
		return this;
	}

	public FragmentBuilder putParcelable(String key, Parcelable object) {
		// Null values are skipped here and in putSerializable, putString and putIntArray, so a
		// null leaves any earlier value under the key in place; putStringArrayList has no such
		// check.
		if (object != null) getParameters().putParcelable(key, object);
		return this;
	}

	public FragmentBuilder putSpannable(String key, SpannableStringBuilder builder) {
		if (builder == null) return this;

		Bundle root = new Bundle();

		// Only spans that implement ParcelableSpan are collected; other spans on the text are not
		// stored and will not come back from readSpannable.
		ParcelableSpan[] spans = builder.getSpans(0, builder.length(), ParcelableSpan.class);
		int[] starts = new int[spans.length];
		int[] ends = new int[spans.length];
		int[] flags = new int[spans.length];

		for (int i = 0; i < spans.length; i++) {
			starts[i] = builder.getSpanStart(spans[i]);
			ends[i] = builder.getSpanEnd(spans[i]);
			flags[i] = builder.getSpanFlags(spans[i]);
		}

		root.putString("string", builder.toString());
		root.putParcelableArray("spanObjects", spans);
		root.putIntArray("spanStart", starts);
		root.putIntArray("spanEnd", ends);
		root.putIntArray("spanFlags", flags);

		// The styled text is stored as a nested Bundle under the key: the text under "string" plus
		// four parallel arrays with one entry per span.
		getParameters().putBundle(key, root);

		return this;
	}

	public FragmentBuilder putSerializable(String key, Serializable value) {
		if (value != null) getParameters().putSerializable(key, value);
		return this;
	}

	public FragmentBuilder putString(String key, String value) {
		if (value != null) getParameters().putString(key, value);
		return this;
	}

	public FragmentBuilder putStringArrayList(String key, ArrayList<String> value) {
		getParameters().putStringArrayList(key, value);
		return this;
	}

	public FragmentBuilder putBoolean(String key, boolean value) {
		getParameters().putBoolean(key, value);
		return this;
	}

	public FragmentBuilder putIntArray(String key, int[] value) {
		if (value != null) getParameters().putIntArray(key, value);
		return this;
	}

	public void setRootLayoutId(int rootLayoutId) {
		this.rootLayoutId = rootLayoutId;
	}

	public void addTo(FragmentManager fragmentManager) {
		NavigationManager manager = NavigationManager.find(fragmentManager);
		if (manager != null) {
			manager.addFragment(buildSegment(), tag);
		} else {
			Single.instance.logger.debug(this, "Could not find navigation manager fragment");
		}
	}

	public void setSegmentClass(Class segmentClass) {
		this.segmentClass = segmentClass;
	}

	/**
	 * rootLayoutId is always written, as 0 when never set, and the segment name and class are
	 * written even when null; title and parameters are written only when set.
	 */
	Bundle buildArguments() {
		Bundle args = new Bundle();

		args.putInt("rootLayoutId", rootLayoutId);
		args.putString("mainSegmentName", mainSegmentName);
		args.putSerializable("mainSegmentClass", segmentClass);

		if (title != null) {
			args.putString("title", title);
		}

		if (parameters != null) {
			args.putBundle("parameters", parameters);
		}

		return args;
	}

	public void showWhenReady(final FragmentManager fragmentManager) {
		TaskExecutor.INSTANCE.runOnMain(new Runnable() {
			@Override
			public void run() {
				// navigateTo is handed to TaskExecutor.runOnMain instead of being called on the
				// caller's thread.
				navigateTo(fragmentManager);
			}
		});
	}

	public void setMainSegmentName(String mainSegmentName) {
		this.mainSegmentName = mainSegmentName;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The write order must match the read order in CREATOR exactly. objectStore is not
		// written, so a builder rebuilt from a parcel puts its layout name directly into the
		// arguments.
		dest.writeString(title);
		dest.writeString(tag);
		dest.writeInt(rootLayoutId);
		dest.writeString(mainSegmentName);
		dest.writeSerializable(segmentClass);
		dest.writeParcelable(parameters, 0);
		dest.writeString(layoutName);
	}

	public static final Parcelable.Creator<FragmentBuilder> CREATOR = new Parcelable.Creator<FragmentBuilder>() {
		public FragmentBuilder createFromParcel(Parcel in) {
			FragmentBuilder result = new FragmentBuilder();

			result.title = in.readString();
			result.tag = in.readString();
			result.rootLayoutId = in.readInt();
			result.mainSegmentName = in.readString();
			result.segmentClass = (Class)in.readSerializable();
			// Bundle's own class loader is passed so the parameters can be read back.
			result.parameters = (Bundle)in.readParcelable(Bundle.class.getClassLoader());
			result.layoutName = in.readString();

			return result;
		}

		public FragmentBuilder[] newArray(int size) {
			return new FragmentBuilder[size];
		}
	};
}
