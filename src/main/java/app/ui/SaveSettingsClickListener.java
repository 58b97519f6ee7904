/*
 * Save handler for a settings dialog. On click it hides the keyboard and reads ten text fields,
 * seven spinners, a prompt field and three more spinners into a 21-slot string array. It then
 * disables the save button and queues BackgroundActionTask mode 7 on the native executor, passing
 * the array and the dialog. Text values are trimmed, while spinner values come from
 * MainActivity.selectedText.
 */
package app.ui;

import android.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.Spinner;

import com.dalrarix.wishware.BackgroundActionTask;
import com.dalrarix.wishware.terminal.MainActivity;

public final class SaveSettingsClickListener implements View.OnClickListener
{
  /**
   * All references are fixed at construction, and each click reads the current values from these
   * views.
   */
  public final MainActivity activity;
  public final ScrollView scrollView;
  public final EditText serverField;
  public final EditText userField;
  public final EditText keyField;
  public final EditText portField;
  public final EditText pathField;
  public final EditText nameField;
  public final EditText modelField;
  public final EditText timeoutField;
  public final EditText tokenField;
  public final EditText hostField;
  public final Spinner sizeSpinner;
  public final Spinner themeSpinner;
  public final Spinner fontSpinner;
  public final Spinner shellSpinner;
  public final Spinner modeSpinner;
  public final Spinner levelSpinner;
  public final Spinner colorSpinner;
  public final EditText promptField;
  public final Spinner voiceSpinner;
  public final Spinner speedSpinner;
  public final Spinner volumeSpinner;
  /**
   * Disabled on every click before the background task is queued; this class never enables it
   * again.
   */
  public final Button saveButton;
  /**
   * Handed to the background task rather than dismissed here.
   */
  public final AlertDialog dialog;

  public SaveSettingsClickListener(MainActivity activity, ScrollView scrollView, EditText serverField, EditText userField, EditText keyField, EditText portField, EditText pathField, EditText nameField, EditText modelField, EditText timeoutField, EditText tokenField, EditText hostField, Spinner sizeSpinner, Spinner themeSpinner, Spinner fontSpinner, Spinner shellSpinner, Spinner modeSpinner, Spinner levelSpinner, Spinner colorSpinner, EditText promptField, Spinner voiceSpinner, Spinner speedSpinner, Spinner volumeSpinner, Button saveButton, AlertDialog dialog)
  {
    this.activity = activity;
    this.scrollView = scrollView;
    this.serverField = serverField;
    this.userField = userField;
    this.keyField = keyField;
    this.portField = portField;
    this.pathField = pathField;
    this.nameField = nameField;
    this.modelField = modelField;
    this.timeoutField = timeoutField;
    this.tokenField = tokenField;
    this.hostField = hostField;
    this.sizeSpinner = sizeSpinner;
    this.themeSpinner = themeSpinner;
    this.fontSpinner = fontSpinner;
    this.shellSpinner = shellSpinner;
    this.modeSpinner = modeSpinner;
    this.levelSpinner = levelSpinner;
    this.colorSpinner = colorSpinner;
    this.promptField = promptField;
    this.voiceSpinner = voiceSpinner;
    this.speedSpinner = speedSpinner;
    this.volumeSpinner = volumeSpinner;
    this.saveButton = saveButton;
    this.dialog = dialog;
  }

  @Override
  public final void onClick(View v)
  {
    MainActivity activity = this.activity;
    ScrollView scrollView = this.scrollView;
    // Slots are filled by position: 0 to 9 hold the text fields from server to host, 10 to 16 the
    // size, theme, font, shell, mode, level and color spinners, 17 the prompt, and 18 to 20 voice,
    // speed and volume. Reordering them changes what the task reads at each index.
    String[] params = new String[21];
    EditText serverField = this.serverField;
    EditText userField = this.userField;
    EditText keyField = this.keyField;
    EditText portField = this.portField;
    EditText pathField = this.pathField;
    EditText nameField = this.nameField;
    EditText modelField = this.modelField;
    EditText timeoutField = this.timeoutField;
    EditText tokenField = this.tokenField;
    EditText hostField = this.hostField;
    Spinner sizeSpinner = this.sizeSpinner;
    Spinner themeSpinner = this.themeSpinner;
    Spinner fontSpinner = this.fontSpinner;
    Spinner shellSpinner = this.shellSpinner;
    Spinner modeSpinner = this.modeSpinner;
    Spinner levelSpinner = this.levelSpinner;
    Spinner colorSpinner = this.colorSpinner;
    EditText promptField = this.promptField;
    Spinner voiceSpinner = this.voiceSpinner;
    Spinner speedSpinner = this.speedSpinner;
    Spinner volumeSpinner = this.volumeSpinner;
    // Typed as View because only setEnabled is called on it.
    View saveButton = this.saveButton;
    AlertDialog dialog = this.dialog;
    // Hides the keyboard through the dialog's scroll view before any values are read.
    activity.hideKeyboard(scrollView);
    // Text fields are trimmed, so "  22 " in the port field arrives as "22" and whitespace-only
    // input arrives as an empty string.
    params[0] = serverField.getText().toString().trim();
    params[1] = userField.getText().toString().trim();
    params[2] = keyField.getText().toString().trim();
    params[3] = portField.getText().toString().trim();
    params[4] = pathField.getText().toString().trim();
    params[5] = nameField.getText().toString().trim();
    params[6] = modelField.getText().toString().trim();
    params[7] = timeoutField.getText().toString().trim();
    params[8] = tokenField.getText().toString().trim();
    params[9] = hostField.getText().toString().trim();
    // Spinner slots take whatever MainActivity.selectedText returns for the current selection,
    // with no trimming here.
    params[10] = MainActivity.selectedText(sizeSpinner);
    params[11] = MainActivity.selectedText(themeSpinner);
    params[12] = MainActivity.selectedText(fontSpinner);
    params[13] = MainActivity.selectedText(shellSpinner);
    params[14] = MainActivity.selectedText(modeSpinner);
    params[15] = MainActivity.selectedText(levelSpinner);
    params[16] = MainActivity.selectedText(colorSpinner);
    // The prompt is the only text field after the spinners begin, at index 17, and it is trimmed
    // like the others.
    params[17] = promptField.getText().toString().trim();
    params[18] = MainActivity.selectedText(voiceSpinner);
    params[19] = MainActivity.selectedText(speedSpinner);
    params[20] = MainActivity.selectedText(volumeSpinner);
    // With the button disabled first, a second click cannot start another save while this one is
    // queued or running.
    saveButton.setEnabled(false);
    // The array is passed on and not touched again here, and the dialog travels with it.
    activity.nativeExecutor.execute(new BackgroundActionTask(activity, params, dialog, 7));
  }
}
