/*
 * Lets the user edit one stored program for a remote as an ordered list of steps and save it back
 * to the database. onCreate reads the remote id, item key and the existing program string from the
 * intent, splits that string into list rows, and wires the floating buttons to dialogs that append
 * steps. Those steps can be device actions, waits, input thresholds or other programs. compile
 * joins the rows back into one string, so leaving compares it with the loaded string and asks
 * before discarding changes. Both background tasks share the single pDialog field and the one
 * database helper, opening and closing it around each use.
 */
package vsys.vremote;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import miveren.fabs.Fabs;
import miveren.fabs.HFab;
import miveren.hlibs.android.activity.HActivity;

import java.util.ArrayList;

import vsys.vremote.adapter.dev_item_adapter;
import vsys.vremote.adapter.g_item_adapter;
import vsys.vremote.adapter.threshold_adapter;
import vsys.vremote.common.Common;
import vsys.vremote.database.remote;
import vsys.vremote.model.dev_item_model;
import vsys.vremote.model.g_item_model;
import vsys.vremote.model.threshold_model;
import vsys.vremote.model.vlc_model;

public class CustomProgram extends HActivity {
	ListView lvitem, lvthreshold;
	/**
	 * vid identifies the remote whose items are edited, key is the program item saved by
	 * updateVLCItemData, and pdata is the program string as loaded, which compile output is
	 * compared against to detect edits.
	 */
	String name, id, key, pdata, vid;
	HFab fabturnon, fabturnoff, fabswitch, fabwait, fabthreshold, fabprogram;
	ProgressDialog pDialog;
	private Toolbar toolbar;
	Fabs fabMenu;
	remote db = new remote(this);
	dev_item_adapter d_adapter;
	ArrayList<Boolean> selector;
	/**
	 * Remotes loaded by the latest chooseItem call; its spinner positions index straight into this
	 * list, so it must not change while that dialog is open.
	 */
	ArrayList<vlc_model> vModel;
	/**
	 * Replaced by each doGetThreshold run and read by the threshold list click in chooseThreshold,
	 * so a click uses whatever the last fetch produced.
	 */
	threshold_adapter t_adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_custom_program);
		CustomProgram context = this;
		Bundle bdl = getIntent().getExtras();
		if (bdl != null) {
			vid = bdl.getString("vid");
			id = bdl.getString("id");
			key = bdl.getString("key");
			pdata = bdl.getString("pdata");
			name = bdl.getString("name");
		}
		// toolbar
		toolbar = findViewById(R.id.toolbar);
		if (toolbar != null) {
			setSupportActionBar(toolbar);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}
		toolbar.setNavigationIcon(R.drawable.back);
		// Same check as onBackPressed: an unchanged program closes at once, otherwise the user is
		// asked whether to save.
		toolbar.setNavigationOnClickListener(v -> {
			if (pdata.equals(compile())) {
				context.finish();
			} else {
				programDataChanged();
			}
		});
		getSupportActionBar().setTitle(name);

		fabturnon = findViewById(R.id.fabturnon);
		fabturnoff = findViewById(R.id.fabturnoff);
		fabswitch = findViewById(R.id.fabswitch);
		fabwait = findViewById(R.id.fabwait);
		fabthreshold = findViewById(R.id.fabthreshold);
		fabprogram = findViewById(R.id.fabprogram);
		fabMenu = findViewById(R.id.fab_multiple_actions);
		// The three action buttons pass a marker that chooseItem adds as its own row ahead of the
		// chosen items; the program button passes an empty string, which switches chooseItem to a
		// different item set and adds no marker.
		fabturnon.setOnClickListener(v -> {
			fabMenu.collapse();
			chooseItem("D1");
		});
		fabturnoff.setOnClickListener(v -> {
			fabMenu.collapse();
			chooseItem("D2");
		});
		fabswitch.setOnClickListener(v -> {
			fabMenu.collapse();
			chooseItem("D3");
		});
		fabwait.setOnClickListener(v -> {
			fabMenu.collapse();
			actionWait();
		});
		fabthreshold.setOnClickListener(v -> {
			fabMenu.collapse();
			chooseInput();
		});
		fabprogram.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				fabMenu.collapse();
				chooseItem("");
			}
		});
		lvitem = findViewById(R.id.lvitem);
		// A long press opens a menu for that row; returning true stops a normal click from also
		// firing.
		lvitem.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				contextMenu(position);
				return true;
			}
		});
		d_adapter = new dev_item_adapter();
		lvitem.setAdapter(d_adapter);
		initProgramData();
	}

	/**
	 * Shows a one-entry menu whose only entry, at index 0, removes the pressed row; position is
	 * captured from the long press, not from the menu click.
	 */
	private void contextMenu(int position) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		ListView modeList = new ListView(this);
		ArrayAdapter<String> modeAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		modeAdapter.add(getResources().getString(R.string.custom_program_menu_delete));
		modeList.setAdapter(modeAdapter);
		dialog.setView(modeList);
		final AlertDialog alertdialog = dialog.create();
		alertdialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
		alertdialog.show();
		modeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position2, long id) {
				alertdialog.cancel();
				if (position2 == 0) {
					d_adapter.list.remove(position);
					d_adapter.notifyDataSetChanged();
				}
			}
		});
	}

	// init program
	private void initProgramData() {
		try {
			db.Open();
			for (String item : Common.decompile(pdata)) {
				if (item.startsWith("I")) {
					String cname = Common.getConfig(this, vid + item.replace("-", ""));
					if (cname.equals("")) {
						cname = db.getVLCItemNameByKey(vid, item.split("-")[0]);
					}
					d_adapter.list.add(new dev_item_model(item, cname));
				} else {
					d_adapter.list.add(new dev_item_model(item, Common.getName(this, item, vid, db)));
				}
			}
			d_adapter.notifyDataSetChanged();
		} catch (Exception e) {
			Common.log("init program", e.toString());
		} finally {
			db.Close();
		}
	}

	// dialog shown when leaving with unsaved changes
	private void programDataChanged() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		View view = LayoutInflater.from(this).inflate(R.layout.alert_dialog, null);
		TextView tvmessage = view.findViewById(R.id.tvmessage);
		tvmessage.setText(getResources().getString(R.string.program_changed_dialog_msg));
		builder.setView(view);
		builder.setNegativeButton(getResources().getString(R.string.program_changed_dialog_btn_ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int arg1) {

			}
		});
		builder.setPositiveButton(getResources().getString(R.string.program_changed_dialog_btn_cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int arg1) {

			}
		});
		AlertDialog dialog = builder.create();
		dialog.show();
		// The dialog is not dismissed here: on a failed save it stays up so the user can retry or
		// leave.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				new saveProgram().execute();
			}
		});
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});
	}

	// dialog action wait
	private void actionWait() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getResources().getString(R.string.wait_dialog_title));
		View view = LayoutInflater.from(this).inflate(R.layout.wait_dialog, null);
		final EditText ettime = view.findViewById(R.id.ettime);
		builder.setView(view);
		builder.setNegativeButton(getResources().getString(R.string.wait_dialog_btn_ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int arg1) {

			}
		});
		builder.setPositiveButton(getResources().getString(R.string.wait_dialog_btn_cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int arg1) {

			}
		});
		final AlertDialog dialog = builder.create();
		dialog.show();
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				try {
					String time = ettime.getText().toString();
					// Empty or non-numeric text is rejected. In both cases the dialog closes afterwards.
					if (!time.matches("[0-9]+")) {
						Common.TOAST(CustomProgram.this, getResources().getString(R.string.time_not_valid));
					} else {
						d_adapter.list.add(new dev_item_model("W" + time, Common.getName(CustomProgram.this, "W" + time, null, null)));
						d_adapter.notifyDataSetChanged();
					}
					dialog.cancel();
				} catch (Exception e) {
					Common.log("wait dialog", e.toString());
					Common.TOAST(CustomProgram.this, getResources().getString(R.string.save_wait_time_fail));
				}
			}
		});
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dialog.cancel();
			}
		});
	}

	// choose input item
	private void chooseInput() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		View view = getLayoutInflater().inflate(R.layout.choose_input, null);
		final ListView lv = view.findViewById(R.id.lvitem);
		final g_item_adapter gi_adapter = new g_item_adapter(this);
		try {
			db.Open();
			ArrayList<g_item_model> model = db.getVLCItemByVLCId(vid);
			for (g_item_model tmodel : model) {
				if (tmodel.getKey().startsWith("I")) {
					gi_adapter.list.add(tmodel);
				}
			}
		} catch (Exception e) {
			Common.log("get item", e.toString());
		} finally {
			db.Close();
		}
		lv.setAdapter(gi_adapter);
		builder.setView(view);
		final AlertDialog dialog = builder.create();
		dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
		dialog.show();
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
				dialog.cancel();
				chooseThreshold(gi_adapter.list.get(position));
			}
		});
	}

	// choose threshold
	private void chooseThreshold(final g_item_model model) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		View view = getLayoutInflater().inflate(R.layout.choose_input, null);
		lvthreshold = view.findViewById(R.id.lvitem);
		builder.setView(view);
		builder.setNegativeButton(getResources().getString(R.string.custom_program_threshold_selection_btn_reload),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface arg0, int arg1) {

					}
				});
		builder.setPositiveButton(getResources().getString(R.string.choose_item_btn_cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int arg1) {

			}
		});
		final AlertDialog dialog = builder.create();
		dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
		dialog.show();
		lvthreshold.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				// The row data is the threshold's position key, such as "I1-2", which
				// initProgramData later turns back into a name.
				d_adapter.list.add(new dev_item_model(t_adapter.list.get(arg2).getPosition(), t_adapter.list.get(arg2).getName()));
				d_adapter.notifyDataSetChanged();
				dialog.cancel();
			}
		});
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				new doGetThreshold().execute(model.getKey());
			}
		});
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dialog.cancel();
			}
		});
		new doGetThreshold().execute(model.getKey());
	}

	// dialog choose item
	private void chooseItem(String action) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		View view = getLayoutInflater().inflate(R.layout.choose_item, null);
		final ListView lv = view.findViewById(R.id.lvitem);
		final Spinner spvlc = view.findViewById(R.id.spvlc);
		final Spinner spmode = view.findViewById(R.id.spmode);
		final TextView tvmode = view.findViewById(R.id.tvmode);
		ArrayAdapter<String> vlcAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		final g_item_adapter gi_adapter = new g_item_adapter(this);
		try {
			db.Open();
			// vlc
			vModel = db.getVLC();
			for (vlc_model model : vModel) {
				vlcAdapter.add(model.getName());
			}

			ArrayList<g_item_model> model = db.getVLCItemByVLCId(vid);
			if (action.equals("")) {
				for (g_item_model tmodel : model) {
					if (tmodel.getKey().startsWith("N")) {
						gi_adapter.list.add(tmodel);
					}
				}
			} else {
				for (g_item_model tmodel : model) {
					if (tmodel.getKey().startsWith("O")) {
						gi_adapter.list.add(tmodel);
					}
				}
			}
		} catch (Exception e) {
			Common.log("get item", e.toString());
		} finally {
			db.Close();
		}

		// The listener is cleared before setting the adapter and attached only after the dialog is
		// built, because it needs the list, the adapters and the mode views that are set up in
		// between.
		spvlc.setOnItemSelectedListener(null);
		spvlc.setAdapter(vlcAdapter);

		selector = new ArrayList<Boolean>();
		for (int i = 0; i < gi_adapter.list.size(); i++) {
			selector.add(false);
		}
		lv.setAdapter(gi_adapter);
		builder.setView(view);
		builder.setNegativeButton(getResources().getString(R.string.dialog_choose_item_btn_ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int arg1) {

			}
		});
		builder.setPositiveButton(getResources().getString(R.string.dialog_choose_item_btn_cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int arg1) {

			}
		});
		final AlertDialog dialog = builder.create();
		dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
		dialog.show();
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
				// Any id other than "true" counts as unselected, so the first tap on an item
				// always marks it selected.
				if (gi_adapter.list.get(position).getId().equals("true")) {
					gi_adapter.list.get(position).setId("false");
				} else {
					gi_adapter.list.get(position).setId("true");
				}
				gi_adapter.notifyDataSetChanged();
			}
		});
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The action marker goes in before the selected items so the step and its targets
				// stay together in compile order.
				if (!action.equals("")) {
					d_adapter.list.add(new dev_item_model(action, Common.getName(CustomProgram.this, action, null, null)));
				}
				for (g_item_model model : gi_adapter.list) {
					if (model.getId().equals("true")) {
						// Items of this remote are stored by key. Items of another remote carry
						// the chosen host and that remote's key: key "O2" with host text h and
						// remote key k gives "O2[h,k]", which is stored as both data and name.
						if (vid.equals(vModel.get(spvlc.getSelectedItemPosition()).getId())) {
							d_adapter.list.add(new dev_item_model(model.getKey(), model.getName()));
						} else {
							// Strips the "(lan label)" or "(internet label)" prefix that
							// onItemSelected put on the mode entry, leaving only the IP or domain.
							String address = spmode.getSelectedItem().toString().replace("(" + getString(R.string.mode_lan) + ")", "").replace("(" + getString(R.string.mode_internet) + ")", "");
							String data = model.getKey() + "[" + address + "," + vModel.get(spvlc.getSelectedItemPosition()).getKey() + "]";
							d_adapter.list.add(new dev_item_model(data, data));
						}
					}
				}
				d_adapter.notifyDataSetChanged();
				dialog.cancel();
			}
		});
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dialog.cancel();
			}
		});
		spvlc.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view, final int position, long l) {
				try {
					// For the current remote no host is needed, so the mode picker is hidden. For
					// another remote it offers the LAN IP and the internet domain, each only when
					// non-empty.
					if (vModel.get(position).getId().equals(vid)) {
						spmode.setVisibility(View.GONE);
						tvmode.setVisibility(View.GONE);
					} else {
						spmode.setVisibility(View.VISIBLE);
						tvmode.setVisibility(View.VISIBLE);
						ArrayAdapter<String> modeAdapter = new ArrayAdapter<String>(CustomProgram.this, android.R.layout.simple_list_item_1);
						if (!vModel.get(position).getIp().equals("")) {
							modeAdapter.add("(" + getString(R.string.mode_lan) + ")" + vModel.get(position).getIp());
						}
						if (!vModel.get(position).getDomain().equals("")) {
							modeAdapter.add("(" + getString(R.string.mode_internet) + ")" + vModel.get(position).getDomain());
						}

						spmode.setAdapter(modeAdapter);
					}

					db.Open();
					// The list is rebuilt from the selected remote, so selections made before
					// switching remotes are lost. The adapter is set again in finally, so the list
					// shows even when loading fails partway.
					gi_adapter.list.clear();
					ArrayList<g_item_model> model = db.getVLCItemByVLCId(vModel.get(position).getId());
					if (action.equals("")) {
						for (g_item_model tmodel : model) {
							if (tmodel.getKey().startsWith("N")) {
								gi_adapter.list.add(tmodel);
							}
						}
					} else {
						for (g_item_model tmodel : model) {
							if (tmodel.getKey().startsWith("O")) {
								gi_adapter.list.add(tmodel);
							}
						}
					}

				} catch (Exception e) {
					Common.log("get item", e.toString());
				} finally {
					db.Close();
					lv.setAdapter(gi_adapter);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {

			}
		});
	}

	// compile data
	private String compile() {
		String data = "";
		for (dev_item_model model : d_adapter.list) {
			data += model.getData();
		}
		return data;
	}

	// save program
	class saveProgram extends AsyncTask<String, String, String> {
		String res = "";
		int rcode = 0;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pDialog = new ProgressDialog(CustomProgram.this);
			pDialog.setMessage(getResources().getString(R.string.async_task_save_program_dialog));
			pDialog.setIndeterminate(false);
			pDialog.setCancelable(false);
			pDialog.show();
		}

		@Override
		protected String doInBackground(String... strings) {
			try {
				db.Open();
				// compile runs on the background thread and reads the rows as they are at that
				// moment.
				String data = compile();
				db.updateVLCItemData(vid, key, data);
				rcode = 1;
			} catch (Exception ee) {
				Common.log("save program", ee.toString());
			} finally {
				db.Close();
			}
			return null;
		}

		@Override
		protected void onPostExecute(String s) {
			super.onPostExecute(s);
			pDialog.dismiss();
			if (rcode == 1) {
				Common.TOAST(CustomProgram.this, getResources().getString(R.string.program_save_success));
				finish();
			} else {
				Common.TOAST(CustomProgram.this, getResources().getString(R.string.program_save_fail));
			}
		}
	}

	// get threshold
	class doGetThreshold extends AsyncTask<String, String, String> {
		String mkey;
		private String res = "";

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pDialog = new ProgressDialog(CustomProgram.this);
			pDialog.setMessage("Loading...");
			pDialog.setIndeterminate(false);
			pDialog.setCancelable(false);
			pDialog.show();
		}

		@Override
		protected String doInBackground(String... params) {
			try {
				db.Open();
				ArrayList<vlc_model> vlc = db.getVLCById(vid);
				mkey = params[0];
				t_adapter = new threshold_adapter();
				// Mode "0" tries the IP first and then the domain, whichever port is open. Mode
				// "1" uses only the IP and "2" only the domain. Domain requests are prefixed with
				// "@" and the remote key. Any other mode, or mode "0" with neither port open,
				// yields "modenotsupport". The final argument, 5000, is passed unchanged to
				// sendCommand.
				if (vlc.get(0).getMode().equals("0")) {
					if (Common.portIsOpen(vlc.get(0).getIp())) {
						res = Common.sendCommand(vlc.get(0).getIp(), ":A24" + mkey + "%22THR1%22" + mkey + "%22THR2%22" + mkey + "%22THR3%22" + mkey + "%22THR4%22", 5000);
					} else if (Common.portIsOpen(vlc.get(0).getDomain())) {
						res = Common.sendCommand(vlc.get(0).getDomain(), "@" + vlc.get(0).getKey() + ":A24" + mkey + "%22THR1%22" + mkey + "%22THR2%22" + mkey + "%22THR3%22" + mkey + "%22THR4%22", 5000);
					} else {
						res = "modenotsupport";
					}
				} else if (vlc.get(0).getMode().equals("1")) {
					res = Common.sendCommand(vlc.get(0).getIp(), ":A24" + mkey + "%22THR1%22" + mkey + "%22THR2%22" + mkey + "%22THR3%22" + mkey + "%22THR4%22", 5000);
				} else if (vlc.get(0).getMode().equals("2")) {
					res = Common.sendCommand(vlc.get(0).getDomain(), "@" + vlc.get(0).getKey() + ":A24" + mkey + "%22THR1%22" + mkey + "%22THR2%22" + mkey + "%22THR3%22" + mkey + "%22THR4%22", 5000);
				} else {
					res = "modenotsupport";
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(String s) {
			pDialog.dismiss();
			try {
				// The reply after the prefix is a comma list of name=value pairs, and only the
				// text after the first "=" is used. For mkey "I1", "CST OK:a=12u,b=7d" gives rows
				// named "12" and "7" with values "12u" and "7d" and position keys "I1-1" and
				// "I1-2". A piece without "=" throws, and the catch stops adding further rows.
				if (res.startsWith("CST OK:")) {
					res = res.replace("CST OK:", "");
					String[] data = res.split(",");
					for (int i = 0; i < data.length; i++) {
						String threshold = data[i].split("=", -1)[1];
						// A saved name from config key vid + mkey + index takes the place of the
						// value. Without one, the row name is the value with every "u" or "d"
						// removed.
						String name = Common.getConfig(CustomProgram.this, vid + mkey + (i + 1));
						// Only values ending in "u" or "d" become rows, so other values are
						// skipped but still use up their index number.
						if (threshold.endsWith("u")) {
							t_adapter.list.add(new threshold_model(name.equals("") ? threshold.replace("u", "") : name, threshold, mkey + "-" + (i + 1)));
						}
						if (threshold.endsWith("d")) {
							t_adapter.list.add(new threshold_model(name = name.equals("") ? threshold.replace("d", "") : name, threshold, mkey + "-" + (i + 1)));
						}
					}
					String[] loga = res.split(",");
					for (String pro : loga) {

					}
				} else if (res.equals("modenotsupport")) {
					Common.showAlert(CustomProgram.this, getResources().getString(R.string.mode_not_support));
				} else {
					Common.TOAST(CustomProgram.this, getResources().getString(R.string.get_threshold_fail));
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				lvthreshold.setAdapter(t_adapter);
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_custom_program, menu);
		return true;
	}

	/**
	 * Back uses the same unchanged-or-ask rule as the toolbar navigation button.
	 */
	@Override
	public void onBackPressed() {
		if (pdata.equals(compile())) {
			finish();
		} else {
			programDataChanged();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The send action saves straight away, even with no changes, and the screen closes only if
		// the save succeeds.
		if (item.getItemId() == R.id.action_send) {
			new saveProgram().execute();
		}
		return super.onOptionsItemSelected(item);
	}
}
