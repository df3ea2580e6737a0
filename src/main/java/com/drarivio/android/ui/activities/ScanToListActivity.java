/*
 * Builds a list of scanned codes and e-mails it. The field names come from EXTRA_GROUP_FIELD,
 * placed first when it is not blank, followed by the comma-separated EXTRA_CUSTOM_FIELDS. Each
 * scan comes back through onActivityResult, and askFields asks for one value per field. addCode
 * then appends the code and its values to the parallel lists mCodes and mValues and adds a display
 * line to the adapter. sendList groups the entries by the group field's value, in the order each
 * group first appeared, and passes the text to an e-mail chooser.
 */
package com.drarivio.android.ui.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.drarivio.android.ui.R;
import com.drarivio.android.ui.utils.BarcodeScanHelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Scans codes into a list, asking for the group field and the custom fields of each, and sends the
 * list by e-mail to EXTRA_EMAIL, grouped by the group field's value.
 */
public class ScanToListActivity extends DrarivioBaseActivity {

    /**
     * Entries are trimmed and blank ones are dropped, so "size, ,color" gives the fields "size"
     * and "color".
     */
    public static final String EXTRA_CUSTOM_FIELDS = "EXTRA_CUSTOM_FIELDS"; // comma separated field names
    public static final String EXTRA_GROUP_FIELD = "EXTRA_GROUP_FIELD"; // a field name, optional
    /**
     * A single address, sent as the only element of the send intent's EXTRA_EMAIL array.
     */
    public static final String EXTRA_EMAIL = "EXTRA_EMAIL";

    // the fields asked for each code; the group field, when given, comes first
    private final List<String> mFields = new ArrayList<>();
    /**
     * When true, index 0 of mFields and of every values array belongs to the group field.
     */
    private boolean mHasGroupField;
    /**
     * Parallel to mValues: entry i of each list describes the same scan.
     */
    private final List<String> mCodes = new ArrayList<>();
    /**
     * Each array holds one trimmed value per mFields entry, in the same order; it is empty when
     * there are no fields.
     */
    private final List<String[]> mValues = new ArrayList<>();
    /**
     * The display lines are built once by describe at add time.
     */
    private ArrayAdapter<String> mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setPageName("Scan To List");

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_scan_to_list);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        String groupField = getIntent().getStringExtra(EXTRA_GROUP_FIELD);
        // A group field made only of whitespace counts as absent.
        mHasGroupField = groupField != null && !groupField.trim().isEmpty();
        if (mHasGroupField) {
            mFields.add(groupField.trim());
        }
        String customFields = getIntent().getStringExtra(EXTRA_CUSTOM_FIELDS);
        if (customFields != null) {
            for (String field : customFields.split(",")) {
                if (!field.trim().isEmpty()) {
                    mFields.add(field.trim());
                }
            }
        }

        ListView list = (ListView) findViewById(android.R.id.list);
        list.setEmptyView(findViewById(android.R.id.empty));
        mAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
        list.setAdapter(mAdapter);

        findViewById(R.id.scan).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                IntentIntegrator integrator = new IntentIntegrator(ScanToListActivity.this);
                integrator.setCaptureActivity(CustomBarcodeScannerActivity.class);
                integrator.addExtra("EXTRA_ALLOW_TEXT_ENTRY", true);
                integrator.initiateScan(IntentIntegrator.ALL_CODE_TYPES);
            }
        });

        findViewById(R.id.send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendList();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // parseActivityResult gives null for results that are not from the scan request, and a
        // cancelled scan has null contents; both cases are ignored.
        IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        if (scanResult != null && scanResult.getContents() != null) {
            // The listed code is the text followed by its format in parentheses; text T with
            // format F gives "T (F)".
            askFields(BarcodeScanHelper.getResult(scanResult, this) + " (" + BarcodeScanHelper.getFormat(scanResult) + ")");
        }
    }

    // Asks for the fields of a scanned code, the group field prefilled from the previous code, then lists it
    private void askFields(final String code) {
        // With no fields there is nothing to ask, so the code is listed straight away with an
        // empty values array.
        if (mFields.isEmpty()) {
            addCode(code, new String[0]);
            return;
        }

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        // Built in mFields order so that values[i] later lines up with mFields.get(i).
        final EditText[] edits = new EditText[mFields.size()];
        for (int i = 0; i < edits.length; i++) {
            edits[i] = new EditText(this);
            edits[i].setHint(mFields.get(i));
            edits[i].setSingleLine(true);
            layout.addView(edits[i]);
        }
        // The group value is prefilled from the most recent entry, so consecutive scans in one
        // group need no retyping.
        if (mHasGroupField && !mValues.isEmpty()) {
            edits[0].setText(mValues.get(mValues.size() - 1)[0]);
        }

        // Cancel discards the scan entirely; nothing is added.
        new AlertDialog.Builder(this)
                .setTitle(code)
                .setView(layout)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        String[] values = new String[edits.length];
                        for (int i = 0; i < edits.length; i++) {
                            values[i] = edits[i].getText().toString().trim();
                        }
                        addCode(code, values);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    private void addCode(String code, String[] values) {
        mCodes.add(code);
        mValues.add(values);
        // After the add, the new entry's index is size - 1, and firstField 0 lists every field.
        mAdapter.add(describe(mCodes.size() - 1, 0));
    }

    // The code and its fields from the given one on, a line each
    private String describe(int index, int firstField) {
        // With the code "C", fields [store, qty] and values ["A", "2"], describe(i, 1) gives
        // "C\nqty: 2".
        StringBuilder text = new StringBuilder(mCodes.get(index));
        for (int i = firstField; i < mFields.size(); i++) {
            text.append("\n").append(mFields.get(i)).append(": ").append(mValues.get(index)[i]);
        }
        return text.toString();
    }

    private void sendList() {
        // group the codes under the group field's values, in the order they were first scanned
        Map<String, StringBuilder> groups = new LinkedHashMap<>();
        for (int i = 0; i < mCodes.size(); i++) {
            // Without a group field every key is "", so all entries fall into one block with no
            // header. Entries with the same value merge even if they were scanned apart.
            String group = mHasGroupField ? mFields.get(0) + ": " + mValues.get(i)[0] + "\n\n" : "";
            if (!groups.containsKey(group)) {
                groups.put(group, new StringBuilder(group));
            }
            // A grouped entry skips field 0, because its group header already shows that value.
            // For scans C1 (A), C2 (B), C3 (A) with no other fields, the text is "store:
            // A\n\nC1\n\nC3\n\nstore: B\n\nC2\n\n".
            groups.get(group).append(describe(i, mHasGroupField ? 1 : 0)).append("\n\n");
        }
        StringBuilder message = new StringBuilder();
        for (StringBuilder group : groups.values()) {
            message.append(group);
        }

        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
        intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{ getIntent().getStringExtra(EXTRA_EMAIL) });
        intent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.scanned_codes));
        intent.setType("plain/text");
        intent.putExtra(android.content.Intent.EXTRA_TEXT, message.toString());

        // The chooser lets the user pick the sending app. An empty list still opens it, with an
        // empty body.
        startActivity(Intent.createChooser(intent, "Send Email"));
    }
}
