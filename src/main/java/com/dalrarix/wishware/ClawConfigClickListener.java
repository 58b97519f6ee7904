/*
 * Routes clicks on the FloofClaw config screen by actionId. Cases 0 to 3 and 5 to 7 only navigate.
 * Case 4 returns to the config file form, case 8 builds an auth-secret editor, case 9 saves in the
 * background, and any other value restarts. Cases 4, 8 and 9 first flush pending form bindings
 * through applyPendingBindings, and on IOException they stop and show a status message. Background
 * work gets an incremented requestCounter value, which lets callbacks such as ConfigErrorReporter
 * tell whether their result is still the current one.
 */
package com.dalrarix.wishware;

import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import app.claw.ConfigManager;
import app.claw.NamedItemList;
import app.claw.ProfileRecord;
import app.dispatch.ActionRunnable;
import app.dispatch.WishwareHelpers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ClawConfigClickListener implements View.OnClickListener {
    public final int actionId;
    public final ClawConfigActivity activity;

    public ClawConfigClickListener(ClawConfigActivity activity, int actionId) {
        this.actionId = actionId;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        switch (this.actionId) {
            case 0:
                // Navigation cases work even while nothing is loaded, because they don't touch
                // configSource or the form.
                WishwareHelpers.openClaw(this.activity);
                return;
            case 1:
                WishwareHelpers.openClawTool(this.activity, "pulse");
                return;
            case 2:
                WishwareHelpers.openClawTool(this.activity, "tokenwatch");
                return;
            case 3:
                WishwareHelpers.openClawTool(this.activity, "runflow");
                return;
            case 4:
                // Ignored while no config source exists or a load is still running.
                if (this.activity.configSource != null && !this.activity.loading) {
                    try {
                        // Pending bindings are applied before the form is rebuilt. If this throws,
                        // the switch is abandoned and the current form stays.
                        this.activity.applyPendingBindings();
                    } catch (IOException e) {
                        this.activity.showStatus(ClawConfigActivity.errorMessage(e));
                        return;
                    }
                    NamedItemList itemList = this.activity.configSource;
                    // The form always returns to floofclaw_config.json by name, whatever was shown
                    // before.
                    ProfileRecord fileEntry = itemList.findByName("floofclaw_config.json");
                    if (fileEntry == null) {
                        this.activity.showStatus("FLOOFCLAW_CONFIG_FILE_MISSING: floofclaw_config.json");
                        return;
                    }
                    this.activity.configFile = fileEntry;
                    // Clearing busy re-enables saving, because case 9 refuses to run while busy is
                    // true.
                    this.activity.busy = false;
                    this.activity.renderForm();
                    this.activity.showStatus(this.activity.getString(R.string.config_ready));
                    return;
                }
                return;
            case 5:
                WishwareHelpers.openMain(this.activity);
                return;
            case 6:
                WishwareHelpers.openChat(this.activity);
                return;
            case 7:
                WishwareHelpers.openSettings(this.activity);
                return;
            case 8:
                if (this.activity.configSource != null && !this.activity.loading) {
                    try {
                        this.activity.applyPendingBindings();
                    } catch (IOException e) {
                        this.activity.showStatus(ClawConfigActivity.errorMessage(e));
                        return;
                    }
                    ClawConfigActivity configActivity = this.activity;
                    // busy stays true while the auth editor is shown, so case 9 ignores save
                    // clicks until case 4 brings back the config form.
                    configActivity.busy = true;
                    // Bindings from the old form are dropped together with its views, so
                    // applyPendingBindings has nothing left from the removed form.
                    configActivity.pendingBindings.clear();
                    configActivity.formLayout.removeAllViews();
                    // Save and restart act on the config form, not on secrets, so both are hidden
                    // here.
                    configActivity.saveButton.setVisibility(View.GONE);
                    configActivity.restartButton.setVisibility(View.GONE);
                    configActivity.resetEditorState();
                    configActivity.formLayout.addView(configActivity.createTitle(22,
                            configActivity.getString(R.string.config_auth_title)));
                    configActivity.formLayout.addView(configActivity.createBodyText(
                            configActivity.getString(R.string.config_auth_help)));
                    configActivity.formLayout.addView(configActivity.createInfoBlock(
                            configActivity.getString(R.string.config_auth_boundary_title),
                            configActivity.getString(R.string.config_auth_boundary_help)));
                    NamedItemList source = configActivity.configSource;
                    // Built-in endpoint names, plus valid ones listed in the LLM registry
                    TreeSet<String> endpoints = new TreeSet<>(Arrays.asList(new String[]{"anthropic_key",
                            "discord_token", "gemini_key", "openai_key", "openrouter_key"}));
                    if (source != null) {
                        ProfileRecord registry = source.findByName("llm_registry.json");
                        if (registry != null) {
                            // Registries without a providers array, and elements that aren't
                            // objects, are skipped. optString gives an empty default for a missing
                            // auth_endpoint. Example: " openai_key " trims to openai_key, which
                            // the TreeSet already holds, so the list stays at five names.
                            JSONArray providers = registry.data.optJSONArray("providers");
                            if (providers != null) {
                                for (int index = 0; index < providers.length(); index++) {
                                    JSONObject provider = providers.optJSONObject(index);
                                    if (provider != null) {
                                        // A name is added only when
                                        // ConfigManager.isValidName accepts the trimmed
                                        // value. The TreeSet drops duplicates of built-in names
                                        // and keeps the spinner list sorted.
                                        String endpoint = provider.optString("auth_endpoint", "").trim();
                                        if (ConfigManager.isValidName(endpoint)) {
                                            endpoints.add(endpoint);
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // The sorted set is copied to a list so that the adapter and indexOf can work
                    // by position.
                    ArrayList<String> endpointList = new ArrayList<>(endpoints);
                    Spinner spinner = new Spinner(configActivity);
                    spinner.setContentDescription("Known FloofClaw auth endpoints");
                    ArrayAdapter<String> adapter = new ArrayAdapter<>(configActivity,
                            android.R.layout.simple_spinner_item, endpointList);
                    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    spinner.setAdapter(adapter);
                    // openai_key is always in the built-in set, so it is preselected. With no
                    // registry names the order is anthropic_key, discord_token, gemini_key,
                    // openai_key, openrouter_key, which gives index 3.
                    int selected = endpointList.indexOf("openai_key");
                    if (selected >= 0) {
                        spinner.setSelection(selected);
                    }
                    configActivity.formLayout.addView(spinner);
                    // The text field starts as openai_key to match the preselected spinner item,
                    // and it can still take a name that isn't in the list.
                    TextView endpointField = configActivity.createInput("openai_key", "FloofClaw auth endpoint");
                    endpointField.setHint("endpoint name");
                    configActivity.formLayout.addView(endpointField);
                    // Each spinner selection goes through RunnableItemSelectedListener to an
                    // ActionRunnable that holds both the text field and the spinner.
                    spinner.setOnItemSelectedListener(
                            new RunnableItemSelectedListener(new ActionRunnable(endpointField, spinner, 1), 0));
                    // The secret field starts empty, so no stored value is shown when the editor
                    // opens.
                    EditText secretField = configActivity.createInput("", "FloofClaw secret value");
                    secretField.setHint(configActivity.getString(R.string.config_auth_value_hint));
                    // A password text field, so the secret is masked.
                    secretField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    // Keeps the secret out of autofill.
                    secretField.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
                    configActivity.formLayout.addView(secretField);
                    ViewGroup buttonRow = configActivity.createButtonRow();
                    View setButton = configActivity.createButton(configActivity.getString(R.string.config_auth_set));
                    setButton.setContentDescription("Set FloofClaw auth secret");
                    // Set passes both the endpoint field and the secret field, in mode 5, to the
                    // DialogClickListener from app.ui.
                    setButton.setOnClickListener(new app.ui.DialogClickListener(configActivity, endpointField, secretField, 5));
                    // A zero width with weight 1.0 splits the row equally between Set and Delete.
                    buttonRow.addView(setButton, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0F));
                    View deleteButton = configActivity.createButton(
                            configActivity.getString(R.string.config_auth_delete));
                    deleteButton.setContentDescription("Delete FloofClaw auth secret");
                    // Delete needs only the endpoint field, because no secret value is involved.
                    deleteButton.setOnClickListener(new MultiActionClickListener(configActivity, endpointField, 0));
                    buttonRow.addView(deleteButton, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0F));
                    configActivity.formLayout.addView(buttonRow);
                    configActivity.showStatus(configActivity.getString(R.string.config_auth_ready));
                }
                return;
            case 9:
                // Unlike cases 4 and 8, saving also requires busy to be false, so it is refused
                // while the auth editor from case 8 is open.
                if (this.activity.configSource != null && !this.activity.loading && !this.activity.busy) {
                    try {
                        this.activity.applyPendingBindings();
                        // The background task gets the file's sourceName rather than the record,
                        // and that name is read only after the bindings were applied.
                        String fileName = this.activity.configFile.sourceName;
                        ClawConfigActivity clawConfigActivity = this.activity;
                        // The incremented counter marks this save. Example: the counter goes from
                        // 4 to 5, a later click makes it 6, and then an error reply for 5 fails
                        // the requestCounter check and is ignored.
                        int requestId = clawConfigActivity.requestCounter + 1;
                        clawConfigActivity.requestCounter = requestId;
                        clawConfigActivity.setBusy(clawConfigActivity.getString(R.string.config_saving), true);
                        // ActivityDispatchTask in mode 3 carries the save off the UI thread on the
                        // activity's executor.
                        this.activity.executor.execute(new ActivityDispatchTask(this.activity, requestId, fileName, 3));
                        return;
                    } catch (IOException e) {
                        this.activity.showStatus(ClawConfigActivity.errorMessage(e));
                        return;
                    }
                }
                return;
            default:
                // Restart checks only loading. It runs with or without a config source and even
                // while busy is set.
                if (!this.activity.loading) {
                    ClawConfigActivity configActivity = this.activity;
                    int requestId = configActivity.requestCounter + 1;
                    configActivity.requestCounter = requestId;
                    configActivity.setBusy(configActivity.getString(R.string.config_restarting), true);
                    // ClawConfigRunnable in mode 1 performs the restart on the executor under the
                    // new request id.
                    this.activity.executor.execute(new ClawConfigRunnable(this.activity, requestId, 1));
                    return;
                }
                return;
        }
    }
}
