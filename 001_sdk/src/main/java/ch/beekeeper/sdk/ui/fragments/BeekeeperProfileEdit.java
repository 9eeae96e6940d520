/*
 * A fragment for editing the user's name, custom profile fields and avatar, which sends changes
 * through the injected Backend and reacts to the bus events posted when those requests finish. The
 * user arrives as JSON in the arguments. The view is redrawn from that User object on every
 * resume, and typed values are copied back into it on pause, before saving and before a redraw,
 * through a per-field map of value extractors. Saving checks required fields, shows a loading
 * overlay and calls updateUser; the UPDATE_USER result refreshes basic auth and leaves the screen.
 * A picked or captured picture is copied, downsampled, rotated per EXIF, recompressed, shown round
 * with a pulse and uploaded, and the UPLOAD_AVATAR result stores the new URL.
 */
package ch.beekeeper.sdk.ui.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import ch.beekeeper.sdk.core.bus.BusComponent;
import ch.beekeeper.sdk.core.config.BeekeeperConfig;
import ch.beekeeper.sdk.core.dagger.ApplicationGraphUtils;
import ch.beekeeper.sdk.core.extractors.DateValueExtractor;
import ch.beekeeper.sdk.core.extractors.EditTextValueExtractor;
import ch.beekeeper.sdk.core.extractors.SpinnerValueExtractor;
import ch.beekeeper.sdk.core.extractors.ValueExtractor;
import ch.beekeeper.sdk.core.model.DropdownOption;
import ch.beekeeper.sdk.core.model.Field;
import ch.beekeeper.sdk.core.model.PasswordUser;
import ch.beekeeper.sdk.core.model.Photo;
import ch.beekeeper.sdk.core.model.User;
import ch.beekeeper.sdk.core.network.Backend;
import ch.beekeeper.sdk.core.network.RequestType;
import ch.beekeeper.sdk.core.network.event.EventRequestFinished;
import ch.beekeeper.sdk.core.utils.ErrorUtils;
import ch.beekeeper.sdk.core.utils.ImageUtils;
import ch.beekeeper.sdk.core.utils.StringUtils;
import ch.beekeeper.sdk.ui.BeekeeperBoard;
import ch.beekeeper.sdk.ui.R;

import com.google.gson.Gson;
import com.squareup.otto.Subscribe;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;

public class BeekeeperProfileEdit extends BeekeeperBaseFragment implements BusComponent {

	@Inject
	Backend backend;

	@Inject
	BeekeeperConfig beekeeperConfig;

	/**
	 * Argument key under which newInstance stores the user as JSON and onCreate reads it back.
	 */
	private static final String USER = "user";

	private User user;
	private View view;
	private EditText editName;
	private EditText editEmail;
	private AlertDialog editPassword;
	/**
	 * Password last confirmed in the dialog; when non-empty, handleUpdateUser rebuilds basic auth
	 * from the email together with this value.
	 */
	private String password;
	private ImageView avatar;
	private View avatarButton;
	/**
	 * Rounded bitmap of the last picture being uploaded; while it is non-null, setData shows it
	 * instead of loading the server avatar.
	 */
	private Bitmap avatarBitmap;
	/**
	 * Camera output target, reset each time the chooser opens; onActivityResult falls back to this
	 * file when the result carries no URI.
	 */
	private File camImageFile;
	private Animation avatarAnim;
	/**
	 * Minimum edge in pixels that the downsampling loop in compressPicture keeps on both sides.
	 */
	private static final int PICTURE_SIZE = 150;
	private static final int RESULT_PICTURE_SELECTION = 83;

	private DatePickerDialog datePicker;
	private LayoutInflater inflater;
	private LinearLayout customFields;
	private boolean showRequiredWarning = false;
	private static final int ANIM_DURATION = 300;
	/**
	 * Maps each displayed custom field to the extractor that reads its current widget; every
	 * addCustomFieldsToView call clears and refills it, so it only ever points at the widgets on
	 * screen.
	 */
	private Map<Field, ValueExtractor> extractors = new HashMap<Field, ValueExtractor>();

	public BeekeeperProfileEdit() {
	}

	/**
	 * The user is stored as Gson JSON in the arguments, so a fragment the framework recreates with
	 * the no-arg constructor can still rebuild it in onCreate. Each instance therefore edits its
	 * own deserialized copy of the user.
	 */
	public static BeekeeperProfileEdit newInstance(User user) {
		BeekeeperProfileEdit f = new BeekeeperProfileEdit();
		Bundle args = new Bundle();
		args.putString(USER, new Gson().toJson(user));
		f.setArguments(args);
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		// Without this key, user stays null; the other methods read user without checking it, so
		// instances are expected to come from newInstance.
		if (args != null && args.containsKey(USER)) {
			user = new Gson().fromJson(args.getString(USER), User.class);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		this.inflater = inflater;
		view = inflater.inflate(R.layout.beekeeper_profile_edit, container, false);
		avatar = (ImageView) view.findViewById(R.id.beekeeper_profile_edit_avatar);
		avatarAnim = AnimationUtils.loadAnimation(activity, R.anim.beekeeper_pulse);
		avatarButton = view.findViewById(R.id.beekeeper_profile_edit_avatar_button);
		// Offers a chooser of content pickers for any image type, plus a camera capture that
		// writes to cam.jpg in the app's external pictures directory.
		avatarButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent picturePickerIntent = new Intent(android.content.Intent.ACTION_GET_CONTENT);
				picturePickerIntent.setType("image/*");
				picturePickerIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				Intent takePhotoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				camImageFile = new File(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "cam.jpg");
				takePhotoIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(camImageFile));

				Intent chooserIntent = Intent.createChooser(picturePickerIntent, "");
				chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[] { takePhotoIntent });
				chooserIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				// Started through the parent fragment, so the result is delivered to that
				// fragment's onActivityResult.
				getParentFragment().startActivityForResult(chooserIntent, RESULT_PICTURE_SELECTION);
			}
		});

		editName = (EditText) view.findViewById(R.id.beekeeper_profile_edit_name);
		if (beekeeperConfig.canEditName()) {
			editName.setVisibility(View.VISIBLE);
		} else {
			editName.setVisibility(View.GONE);
		}
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Injection happens here, so backend is set before configCredentialContainer and onResume
		// use it.
		ApplicationGraphUtils.inject(getActivity(), this);
		configCredentialContainer();
	}

	/**
	 * Hides both the email and the password containers. editEmail is still bound because setData
	 * writes the user's email into it.
	 */
	private void configCredentialContainer() {
		backend.isLoggedInWithDevice();
		View emailContainer = view.findViewById(R.id.beekeeper_profile_edit_email_container);
		editEmail = (EditText) emailContainer.findViewById(R.id.beekeeper_profile_edit_email);
		emailContainer.setVisibility(View.GONE);
		View passwordContainer = view.findViewById(R.id.beekeeper_profile_edit_password_container);
		passwordContainer.setVisibility(View.GONE);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Redraws from user on every resume; onPause has already flushed the typed values into
		// user, so they survive.
		setData();
	}

	/**
	 * Shows the local avatarBitmap once a picture has been picked, and otherwise asks the backend
	 * to load the round avatar from the user's URL.
	 */
	private void setData() {
		if (avatarBitmap == null) {
			backend.getRoundAvatar(user.getAvatar(), avatar);
		} else {
			avatar.setImageBitmap(avatarBitmap);
		}
		editName.setText(user.getName());
		editEmail.setText(user.getEmail());

		customFields = (LinearLayout) view.findViewById(R.id.beekeeper_profile_edit_fields);

		addCustomFieldsToView(false);
	}

	/**
	 * Copies all input into user, then aborts at the first required custom field whose value is
	 * null or empty, redrawing so that its label turns to the warning colour. Otherwise it hides
	 * the keyboard, shows the overlay and sends updateUser; the outcome arrives as an UPDATE_USER
	 * event.
	 */
	private void save() {
		user.setName(editName.getText().toString());

		// get values from extractors... In case the edit text still was in
		// focus...
		for (Map.Entry<Field, ValueExtractor> extractor : extractors.entrySet()) {
			extractor.getKey().setValue(extractor.getValue().getValue());
		}

		for (Field field : user.getCustom_fields()) {
			if (field.isRequired() && TextUtils.isEmpty(field.getValue())) {
				markRequired();
				return;
			}
		}

		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

		beekeeperFragment.showLoadingOverlay();

		backend.updateUser(user);
	}

	private void markRequired() {
		addCustomFieldsToView(true);
	}

	/**
	 * Sends a PasswordUser that carries only the id and the new password. The same UPDATE_USER
	 * handler then uses the password field to refresh authentication.
	 */
	private void savePassword(String password) {
		beekeeperFragment.showLoadingOverlay();
		PasswordUser pwu = new PasswordUser(user.getId(), password);

		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		backend.updateUser(pwu);
	}

	@Override
	public String getTitle() {
		return getString(R.string.btn_edit_profile);
	}

	/**
	 * The dialogs are dismissed so they do not outlive the paused fragment's window.
	 */
	@Override
	public void onPause() {
		super.onPause();
		if (datePicker != null) {
			datePicker.dismiss();
		}
		if (editPassword != null) {
			editPassword.dismiss();
		}
		// Save the name and data from custom fields to User object...
		flushInput();
	}

	/**
	 * Used before every redraw, because addCustomFieldsToView rebuilds the widgets from field
	 * values and would otherwise drop anything typed.
	 */
	private void flushInput() {
		user.setName(editName.getText().toString());
		for (Map.Entry<Field, ValueExtractor> extractor : extractors.entrySet()) {
			extractor.getKey().setValue(extractor.getValue().getValue());
		}
	}

	/**
	 * Builds a dialog with two password inputs whose Save button is enabled only after the inputs
	 * match following a mismatch. Save stores the second input in password and calls savePassword.
	 */
	@SuppressLint("InflateParams")
	private void showPasswordDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		LayoutInflater inflater = getActivity().getLayoutInflater();

		final View passwordView = inflater.inflate(R.layout.beekeeper_change_password, null);

		final EditText editPassword1 = (EditText) passwordView.findViewById(R.id.beekeeper_change_password1);
		final EditText editPassword2 = (EditText) passwordView.findViewById(R.id.beekeeper_change_password2);
		final View passwordNoMatch = passwordView.findViewById(R.id.beekeeper_change_password_no_match);

		passwordNoMatch.setAlpha(0f);
		// Both inputs start empty and therefore match, so the notice starts hidden with the tag
		// set to true.
		passwordNoMatch.setTag(true);
		TextWatcher match = new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				if (!editPassword1.getText().toString().equals(editPassword2.getText().toString())) {
					// The tag is true while the mismatch notice is hidden. Checking it first means
					// each fade runs only on a change between match and mismatch. Edits to either
					// field trigger this check.
					if (((Boolean) passwordNoMatch.getTag()).booleanValue()) {
						passwordNoMatch.setAlpha(1f);
						passwordNoMatch.setTag(false);
						// editPassword is the dialog assigned below; text can only change after
						// show, so the field is set by the time this runs.
						editPassword.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
						AlphaAnimation anim = new AlphaAnimation(0f, 1f);
						anim.setDuration(ANIM_DURATION);
						anim.setFillAfter(true);
						passwordNoMatch.startAnimation(anim);
					}
				} else {
					if (!((Boolean) passwordNoMatch.getTag()).booleanValue()) {
						passwordNoMatch.setTag(true);
						editPassword.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
						AlphaAnimation anim = new AlphaAnimation(1f, 0f);
						anim.setDuration(ANIM_DURATION);
						anim.setFillAfter(true);
						passwordNoMatch.startAnimation(anim);
					}
				}
			}
		};
		editPassword1.addTextChangedListener(match);
		editPassword2.addTextChangedListener(match);

		// Inflate and set the layout for the dialog
		// Pass null as the parent view because its going in the dialog layout
		builder.setView(passwordView)
		// Add action buttons
				.setPositiveButton(R.string.btn_save, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						password = editPassword2.getText().toString();
						savePassword(password);
					}
				}).setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						editPassword.cancel();
					}
				});
		editPassword = builder.create();
		// keyboard needs to be shown
		editPassword.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		// getButton returns the dialog's buttons only after show has created them, so the
		// disabling below must follow this call.
		editPassword.show();

		// set default state to disabled button
		editPassword.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
	}

	/**
	 * Discards the old rows and extractors, then inflates one row per custom field from the field
	 * values, so callers must flush input first. The type chooses which hidden input in the row is
	 * shown and which extractor is registered. A type other than the five handled gets a row with
	 * only its label and no extractor.
	 */
	private void addCustomFieldsToView(boolean markRequired) {
		customFields.removeAllViews();
		showRequiredWarning = false;
		extractors.clear();
		for (final Field field : user.getCustom_fields()) {

			View itemView = inflater.inflate(R.layout.beekeeper_custom_field, customFields, false);

			TextView labelView = (TextView) itemView.findViewById(R.id.beekeeper_custom_field_label);

			labelView.setText(field.getLabel());

			if (field.isRequired() && TextUtils.isEmpty(field.getValue())) {
				showRequiredWarning = true;
				labelView.setTextColor(getResources().getColor(R.color.beekeeper_warning));

			}

			switch (field.getType()) {
			case "text":
				EditText inputView = (EditText) itemView.findViewById(R.id.beekeeper_custom_field_text);
				inputView.setVisibility(View.VISIBLE);
				inputView.setText(field.getValue());
				extractors.put(field, new EditTextValueExtractor(inputView));
				break;
			case "textarea":
				inputView = (EditText) itemView.findViewById(R.id.beekeeper_custom_field_textarea);
				inputView.setVisibility(View.VISIBLE);
				inputView.setText(field.getValue());
				extractors.put(field, new EditTextValueExtractor(inputView));
				break;
			// TODO Fix numbervalue for different locale
			case "number":
				inputView = (EditText) itemView.findViewById(R.id.beekeeper_custom_field_number);
				inputView.setVisibility(View.VISIBLE);
				inputView.setText(field.getValue());
				extractors.put(field, new EditTextValueExtractor(inputView));
				break;
			// TODO Fix datevalue for different locale
			case "date":
				inputView = (EditText) itemView.findViewById(R.id.beekeeper_custom_field_date);
				inputView.setVisibility(View.VISIBLE);

				// The stored value is converted to a local display form; DateValueExtractor reads
				// this input back when values are copied into the field.
				inputView.setText(StringUtils.convertDateToLocal(field.getValue(), getActivity().getApplicationContext()));

				final EditText dateInput = inputView;
				inputView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Save current saved or selected date
						String timeString = dateInput.getText().toString();
						// Both listeners write the chosen date into this one captured Calendar
						// before formatting it into the input.
						final Calendar setDate = Calendar.getInstance();
						Calendar cal = StringUtils.dateFromLocal(timeString, v.getContext());
						int day = cal.get(Calendar.DAY_OF_MONTH);
						// The +1 here and the -1 when building the dialog cancel out: March gives
						// MONTH 2, month 3, and 2 is passed on.
						int month = cal.get(Calendar.MONTH) + 1; // Calendar months are 0-based
						int year = cal.get(Calendar.YEAR);

						// From Honeycomb on, Save reads the DatePicker widget directly. Before
						// that, the dialog itself is the positive listener, and it reports the
						// date through onDateSet.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {

							datePicker = new DatePickerDialog(getActivity(), null, year, (month - 1), day);
							datePicker.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.btn_save), new DialogInterface.OnClickListener() {
								@SuppressLint("NewApi")
								@Override
								public void onClick(DialogInterface dialog, int which) {
									int day = datePicker.getDatePicker().getDayOfMonth();
									// getMonth is 0-based, which matches what Calendar.set
									// expects.
									int month = datePicker.getDatePicker().getMonth();
									int year = datePicker.getDatePicker().getYear();
									setDate.set(year, month, day);
									dateInput.setText(StringUtils.localFromDate(setDate, dateInput.getContext()));
								}
							});

						} else {
							datePicker = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
								@Override
								public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
									setDate.set(year, monthOfYear, dayOfMonth);
									dateInput.setText(StringUtils.localFromDate(setDate, dateInput.getContext()));
								}
							}, year, (month - 1), day);
							datePicker.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.btn_save), datePicker);
						}
						// The negative button, labelled delete, empties the input, so the next
						// flush copies an empty date into the field.
						datePicker.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.btn_delete), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dateInput.setText("");
							}
						});
						datePicker.setCancelable(true);
						datePicker.setCanceledOnTouchOutside(true);
						datePicker.show();
					}
				});

				extractors.put(field, new DateValueExtractor(inputView));
				break;
			case "dropdown":
				Spinner inputSpinner = (Spinner) itemView.findViewById(R.id.beekeeper_custom_field_dropdown);
				DropdownOption[] fieldOptions = field.getOptions();
				// A dropdown without options is skipped by continue, so it gets no row and no
				// extractor, and its value is left unchanged on save.
				if (fieldOptions == null) {
					continue;
				}
				// Slot 0 holds a blank option for "no choice". With 3 options the array has length
				// 4, and options.length - 1 = 3 elements are copied into slots 1 to 3.
				DropdownOption[] options = new DropdownOption[fieldOptions.length + 1];
				options[0] = new DropdownOption();
				System.arraycopy(fieldOptions, 0, options, 1, options.length - 1);
				ArrayAdapter<DropdownOption> adapter = new ArrayAdapter<>(getActivity(), R.layout.beekeeper_simple_spinner_item, options);
				adapter.setDropDownViewResource(R.layout.beekeeper_simple_spinner_dropdown_item);
				inputSpinner.setAdapter(adapter);
				// An empty value looks up option -1; otherwise the value is parsed as an integer,
				// which throws NumberFormatException if it is not numeric. The position of the
				// returned option in the adapter is then selected.
				inputSpinner.setSelection(adapter.getPosition(field.getOption((TextUtils.isEmpty(field.getValue())) ? -1 : Integer.parseInt(field.getValue()))));
				inputSpinner.setVisibility(View.VISIBLE);

				extractors.put(field, new SpinnerValueExtractor(inputSpinner));

				break;
			}

			customFields.addView(itemView);

		}
		// The notice is shown when any required field was found empty during this redraw.
		view.findViewById(R.id.beekeeper_profile_edit_required_empty).setVisibility(showRequiredWarning ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.menu_beekeeper_profile_edit, menu);

		// Tints the icon of the menu resource's first item with the main text colour.
		menu.getItem(0).getIcon().setColorFilter(colors.getMainText(), PorterDuff.Mode.SRC_ATOP);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		int id = item.getItemId();
		// Only the done item is consumed; returning false lets other handlers take every other
		// item.
		if (id == R.id.menubtn_done) {
			save();
			return true;
		}
		return false;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.d("onActivityResult", "pic selected");

		if (requestCode == RESULT_PICTURE_SELECTION && resultCode == Activity.RESULT_OK) {

			final Uri pictureUri;
			// A camera capture given EXTRA_OUTPUT writes to camImageFile and may return no Intent,
			// or one without a URI. So missing data falls back to that file if it exists.
			if (data != null && data.getData() != null) {
				pictureUri = data.getData();
			} else {
				if (camImageFile != null && camImageFile.exists()) {
					pictureUri = Uri.fromFile(camImageFile);
				} else {

					Toast.makeText(activity, getString(R.string.error_avatar_upload_failed), Toast.LENGTH_LONG).show();
					return;
				}
			}
			uploadPicture(pictureUri);
		}
	}

	/**
	 * If the view does not exist yet, the call reposts itself to this thread's looper until
	 * getView is non-null. It then shows the compressed picture cropped to a circle with a pulse,
	 * hides the button and uploads; the result arrives as UPLOAD_AVATAR. OutOfMemoryError is
	 * wrapped so that it takes the same error path as an IOException.
	 */
	private void uploadPicture(final Uri pictureUri) {
		if (getView() == null) {
			new Handler().post(new Runnable() {

				@Override
				public void run() {
					uploadPicture(pictureUri);
				}
			});
			return;
		}
		Log.d("uploadPicture", "...");
		try {
			File pictureFile = compressPicture(pictureUri);

			Log.d("uploadPicture", "picture compressed ");

			avatarBitmap = BitmapFactory.decodeFile(pictureFile.getAbsolutePath());
			// Crops to the shorter side and rounds with half of it as the radius, giving a circle;
			// a 300x225 picture gets a 225 crop and a radius of 112.
			int crop = avatarBitmap.getHeight() < avatarBitmap.getWidth() ? avatarBitmap.getHeight() : avatarBitmap.getWidth();
			avatarBitmap = ImageUtils.centerCrop(avatarBitmap, crop, crop);
			avatarBitmap = ImageUtils.roundCorners(avatarBitmap, crop / 2);

			avatar.setImageBitmap(avatarBitmap);

			// A fresh animation is loaded for each upload, and handleUploadAvatar later ends it by
			// setting its repeat count to 0.
			avatarAnim = AnimationUtils.loadAnimation(activity, R.anim.beekeeper_pulse);
			avatar.startAnimation(avatarAnim);
			avatarButton.setVisibility(View.GONE);

			backend.uploadAvatar(pictureFile);

		} catch (IOException e) {
			handleUploadError(e);
		} catch (OutOfMemoryError oom) {
			handleUploadError(new RuntimeException("Out of memory", oom));
		}
	}

	/**
	 * The source is copied to copy.jpg only so that EXIF orientation can be read from a file. The
	 * URI is then opened twice more: once to read the bounds alone and once to decode with a
	 * power-of-two sample size. The bitmap is rotated if needed and written as JPEG at quality 70.
	 * The file names are fixed, so each call overwrites the previous files.
	 */
	private File compressPicture(final Uri pictureUri) throws IOException {
		File copyPicture = new File(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "copy.jpg");
		InputStream in = activity.getContentResolver().openInputStream(pictureUri);
		copyFile(in, copyPicture);
		in.close();
		float angle = getImageRotation(copyPicture);
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeStream(activity.getContentResolver().openInputStream(pictureUri), null, options);

		int width = options.outWidth;
		int height = options.outHeight;
		int scale = 1;
		// Halves while both halves stay at least PICTURE_SIZE: 1200x900 becomes 600x450 and then
		// 300x225, and stops because 225/2 = 112 is below 150, giving scale 4.
		while ((width / 2) >= PICTURE_SIZE && (height / 2) >= PICTURE_SIZE) { // min
																				// width/height
			width /= 2;
			height /= 2;
			scale *= 2;
		}

		BitmapFactory.Options options2 = new BitmapFactory.Options();
		options2.inSampleSize = scale;
		Bitmap bitmap = BitmapFactory.decodeStream(activity.getContentResolver().openInputStream(pictureUri), null, options2);

		if (angle != 0) {
			Matrix matrix = new Matrix();
			matrix.postRotate(angle);
			// The rotated copy is filtered, and the unrotated bitmap is recycled to free its
			// memory at once.
			Bitmap tmp = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
			bitmap.recycle();
			bitmap = tmp;
		}

		File compressedPicture = new File(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "compressed.jpg");

		bitmap.compress(Bitmap.CompressFormat.JPEG, 70, new FileOutputStream(compressedPicture));
		return compressedPicture;
	}

	/**
	 * Maps the EXIF orientation tag to the degrees passed to postRotate. A missing tag, or any
	 * orientation other than the three rotations, yields 0.
	 */
	private float getImageRotation(File copyPicture) throws IOException {
		float angle = 0;
		ExifInterface exif = new ExifInterface(copyPicture.getAbsolutePath());
		int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
		Log.d("orientation", orientation + "");
		switch (orientation) {

		case ExifInterface.ORIENTATION_NORMAL:
			// vertical
			break;

		case ExifInterface.ORIENTATION_ROTATE_90:
			angle = 90;
			break;

		case ExifInterface.ORIENTATION_ROTATE_180:
			angle = 180;
			break;

		case ExifInterface.ORIENTATION_ROTATE_270:
			angle = 270;
			break;
		default:
			break;
		}
		Log.d("angle", angle + "");
		return angle;
	}

	/**
	 * Copies the stream in 4096-byte chunks until read returns -1. Only the output is closed here;
	 * the caller closes the input.
	 */
	private void copyFile(InputStream in, File dst) throws IOException {

		OutputStream out = new FileOutputStream(dst);
		try {
			// Transfer bytes from in to out
			byte[] buf = new byte[4096];
			int len = 0;
			while ((len = in.read(buf)) != -1) {
				out.write(buf, 0, len);
			}
		} finally {
			out.close();
		}
	}

	/**
	 * Dispatches finished backend requests by type and ignores every other type.
	 */
	@Subscribe
	public void onEventRequestFinished(EventRequestFinished event) {
		if (event.getType() == RequestType.UPDATE_USER) {
			handleUpdateUser(event);
		} else if (event.getType() == RequestType.UPLOAD_AVATAR) {
			handleUploadAvatar(event);
		}
	}

	/**
	 * On success it stores the new URL and sets the repeat count to 0, so the current pulse
	 * finishes its cycle. The end listener then restores the button and redraws, still showing the
	 * local avatarBitmap. Auth errors that BeekeeperBoard handles end here; any other error resets
	 * the avatar UI.
	 */
	private void handleUploadAvatar(EventRequestFinished event) {
		if (event.isSuccess()) {
			// Looked up again from the current view, which may have been recreated since the
			// upload started.
			avatar = (ImageView) getView().findViewById(R.id.beekeeper_profile_edit_avatar);

			Photo photo = (Photo) event.getResponse();

			Log.d("uploadPicture", "picture uploaded");
			user.setAvatar(photo.getUrl());
			Log.d("uploadPicture", user.getAvatar());

			avatarAnim.setRepeatCount(0);
			avatarAnim.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {

				}

				@Override
				public void onAnimationRepeat(Animation animation) {

				}

				@Override
				public void onAnimationEnd(Animation animation) {
					avatarButton.setVisibility(View.VISIBLE);
					// What was typed meanwhile goes to the user first, as setData() redraws from it.
					flushInput();
					setData();
				}

			});
		} else {
			// not handled by Beekeeper...
			if (BeekeeperBoard.handleAuthError(event.getError())) {
				return;
			}
			handleUploadError(event.getError());
		}
	}

	/**
	 * Stops and resets the pulse, restores the picture button and shows a message derived from the
	 * exception.
	 */
	private void handleUploadError(Exception e) {
		avatarAnim.cancel();
		avatarAnim.reset();
		avatarButton.setVisibility(View.VISIBLE);
		e.printStackTrace();
		Toast.makeText(activity, ErrorUtils.getErrorMessage(e), Toast.LENGTH_LONG).show();
	}

	/**
	 * On success it rebuilds basic auth from the returned email, plus the password if one was set
	 * here, publishes the changed user and leaves through the board's back handling. On failure,
	 * and only while attached to an activity, auth errors handled by BeekeeperBoard stop here;
	 * otherwise the overlays are dismissed and the error is shown.
	 */
	private void handleUpdateUser(EventRequestFinished event) {
		if (event.isSuccess()) {
			User data = (User) event.getResponse();
			// Set updated username for authentication
			if (TextUtils.isEmpty(password)) {
				backend.setBasicAuthHeader(data.getEmail());
			} else {
				backend.setBasicAuthHeader(data.getEmail(), password);
			}

			BeekeeperBoard.userChanged(data);

			beekeeperFragment.onBackPressed();
		} else {
			// not handled by Beekeeper...
			if (activity != null) {
				if (BeekeeperBoard.handleAuthError(event.getError())) {
					return;
				}

				beekeeperFragment.dismissOverlays();
				Toast.makeText(activity, ErrorUtils.getErrorMessage(event.getError()), Toast.LENGTH_LONG).show();
			}
		}
	}

}
