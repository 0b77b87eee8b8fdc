/*
 * Shows a horizontal progress dialog while a DB or firmware file is fetched from a server and then
 * pushed to a Bluetooth device in 256-byte write commands. The display methods start a
 * NetworkThread whose result arrives in networkDownloadFileHandler. A successful JSON reply gives
 * a download URL for FileAsyncTask, and file bytes arriving tagged UPLOAD_DB or UPLOAD_FW queue an
 * open command and an info command. The device's reply to info, handled in bluetoothHandler,
 * decides whether sendFileData resumes or restarts, and notices of sent commands drive the
 * progress bar. Completion, failure, timeout and lost connection all end by dismissing, which
 * reports back to the caller's handler.
 */
package com.galrovel.gcd3000.galrovel.widgets;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.galrovel.gcd3000.R;
import com.galrovel.gcd3000.galrovel.activity.BTUpload;
import com.galrovel.gcd3000.galrovel.command.CommandPool;
import com.galrovel.gcd3000.galrovel.command.DecodeCommand;
import com.galrovel.gcd3000.galrovel.command.Parameters;
import com.galrovel.gcd3000.galrovel.command.Payload;
import com.galrovel.gcd3000.galrovel.command.method.CRCCal;
import com.galrovel.gcd3000.galrovel.command.method.CommandMethod;
import com.galrovel.gcd3000.galrovel.network.NetworkCode;
import com.galrovel.gcd3000.galrovel.network.NetworkThread;
import com.galrovel.gcd3000.galrovel.setting.HandlerSetting;
import com.galrovel.gcd3000.util.Tool;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class UploadDialog extends ProgressDialog {
	private final String TAG = this.getClass().getSimpleName();
	/**
	 * Static, so it is shared by every instance. It becomes true when sendFileData starts queuing,
	 * and is cleared on dismiss and before a retry after a write or close error.
	 */
	public static boolean isUpdate = false;
	private final Context context;
	private final Handler handler;
	/**
	 * Action codes placed as the first short of each type-7 payload. The device's replies expose
	 * them through getAction, and only OPEN and CLOSE are tracked in action_status.
	 */
	private final int ACTION_OPEN = 0;
	private final int ACTION_INFO = 1;
	private final int ACTION_WRITE = 3;
	private final int ACTION_CLOSE = 4;
	/**
	 * Error values in a failed reply that restart the whole upload from the open command instead
	 * of closing the dialog.
	 */
	private final int ERROR_WRITE = 0x12;
	private final int ERROR_CLOSE = 0x0D;
	/**
	 * Bytes per write command. It is also the step added to file_point each time the pool reports
	 * a command sent.
	 */
	private final int BLOCK = 256;
	/**
	 * Set by setType. It chooses the DB or FW branch for completion messages, compression handling
	 * and retries.
	 */
	private int FILE_TYPE;
	/**
	 * Last OPEN or CLOSE action seen leaving the command queue. A reply counts as the end of the
	 * upload only once this is ACTION_CLOSE.
	 */
	private int action_status;
	/**
	 * Whole file received for UPLOAD_DB or UPLOAD_FW. CRCs and progress are computed over this
	 * array, not over the slice being sent.
	 */
	private byte[] fileData = new byte[0];
	private byte[] notSendData = new byte[0];		// 尚未傳送的資料
	/**
	 * Byte offset in fileData of the next write. It is taken from the device on resume, then
	 * advanced by 256 per sent command for the progress bar.
	 */
	private int file_point = 0;
	private int isCompress;
	
	/**
	 * Not cancelable, so the user cannot back out mid-transfer. The handler passed in receives the
	 * completion and version-check messages.
	 */
	public UploadDialog(Context context, Handler handler) {
		super(context);
		this.context = context;
		this.handler = handler;
		setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		setMessage(getContext().getString(R.string.please_wait));
		setIndeterminate(false);
		setCancelable(false);
	}

	/**
	 * Must be called before a display method, since FILE_TYPE and isCompress are read by every
	 * later step.
	 */
	public void setType(String title, int fileType, int isCompress) {
		this.FILE_TYPE = fileType;
		this.isCompress = isCompress;
		setTitle(title);
	}
	
	/**
	 * Receives the results of commands queued with CommandMethod.sendCommand. Only type 7, subtype
	 * 0 replies change the upload state.
	 */
	private final Handler bluetoothHandler = new Handler(new Handler.Callback() {
		
		@Override
		public boolean handleMessage(Message msg) {
			switch(msg.what) {
				case HandlerSetting.FINISH_COMMAND:		// command response
					Log.v(TAG, "Command處理成功");
					DecodeCommand decodeCommand = (DecodeCommand) msg.obj;
					Log.v(TAG, "BT回覆指令內容為: " + Arrays.toString(decodeCommand.getCommandBytes()));
					if(decodeCommand.getCommandType() == 7 &&
						decodeCommand.getCommandSubType() == 0) {
						Log.v(TAG, "Action: " + decodeCommand.getAction());
						// Action 1 is the reply to the ACTION_INFO request queued after open. Any
						// other action is checked for the end of the upload.
						if(decodeCommand.getAction() == 1) {
							if(decodeCommand.checkNowUpdateVersion(fileData)) {
								Log.v(TAG, "版本相同可以續傳");
								file_point = decodeCommand.getFilePoint();
								// Past two blocks, the resume point steps back one block, so the
								// last block written is sent again. For example, a reported 1024
								// resumes at 768, while a reported 512 resumes at 512.
								if(file_point > 512) {
									file_point -= 256;
								}
								
								Log.v(TAG, "FilePoint: " + file_point);
								// Returns the bytes from file_point to the end of fileData, or the
								// whole file when file_point is at or past its length.
								byte[] temp = getNotSendFileData(fileData, file_point);
								
								Log.v(TAG, "未傳送的資料長度為: " + temp.length);
								sendFileData(temp, file_point);
								
							} else {
								Log.v(TAG, "版本變更重新傳送");
								file_point = 0;
								notSendData = fileData;
								sendFileData(notSendData, file_point);
							}
						} else {
							Log.v(TAG, "目前狀態為: " + action_status);
							if(action_status == ACTION_CLOSE) {
								// The upload ends only when the close command has been seen sent
								// and no queued command remains. The caller is then told whether
								// the DB or the FW finished.
								if(CommandPool.getInstance().getLength() == 0) {
									cancelProgressDialog();
									if(FILE_TYPE == HandlerSetting.FILE_TYPE_DB) {
										Message sendMsg = handler.obtainMessage();
										sendMsg.what = HandlerSetting.UPLOAD_DB_COMPLETED;
										sendMsg.sendToTarget();
									} else {
										Message sendMsg = handler.obtainMessage();
										sendMsg.what = HandlerSetting.UPLOAD_FW_COMPLETED;
										sendMsg.sendToTarget();
									}
								}
							}
						}
					}
					break;
				case HandlerSetting.FAIL_COMMAND:		// command failed
					Log.v(TAG, "Command處理失敗");
					DecodeCommand decodeCommand2 = (DecodeCommand) msg.obj;
					Log.v(TAG, "失敗內容為: " + Arrays.toString(decodeCommand2.getCommandBytes()));
					Log.v(TAG, "失敗內容為: " + decodeCommand2.getNACKInfo());
					// Drops every queued command so no further writes go out after a failure.
					CommandPool.getInstance().clearCommand();
					if(decodeCommand2.getCommandType() == 7 &&
						decodeCommand2.getCommandSubType() == 0) {
						short error = decodeCommand2.getAction();
						// Reposts the cached file to networkDownloadFileHandler as if freshly
						// downloaded. That resends open and info, so the device's info reply picks
						// the resume point again.
						if(error == ERROR_CLOSE || error == ERROR_WRITE) {
							isUpdate = false;
							Message sendMsg = networkDownloadFileHandler.obtainMessage();
							sendMsg.what = NetworkCode.SUCCESS;
							sendMsg.arg1 = FILE_TYPE == HandlerSetting.FILE_TYPE_DB ? HandlerSetting.UPLOAD_DB : HandlerSetting.UPLOAD_FW;
							sendMsg.obj = fileData;
							sendMsg.sendToTarget();
							Log.v(TAG, "重新寄送上傳指令");
						} else {
							Log.v(TAG, "未知錯誤: " + error);
							cancelProgressDialog();
						}
					}
					break;
				case HandlerSetting.TIMEOUT_COMMAND:		// command timeout
					Log.v(TAG, "Command處理超時");
					cancelProgressDialog();
					break;
				case HandlerSetting.LOST_CONNECT:		// lost connection
					Log.v(TAG, "收到LOST_CONNECT");
					cancelProgressDialog();
					CommandPool.getInstance().clearCommand();
					// The cast requires the dialog's context to be a BTUpload activity. The
					// activity is finished only when isSouthStarConnect reports true.
					if(((BTUpload)context).isSouthStarConnect()) {
						((BTUpload)context).finish();
					}
					break;
				case HandlerSetting.UPDATE_COMMAND_SEND:		// command queue updated
					// msg.obj carries the raw bytes of the command just sent. Its action updates
					// action_status for OPEN and CLOSE only.
					DecodeCommand decodeCommand3 = new DecodeCommand((byte[]) msg.obj);
					switch(decodeCommand3.getAction()) {
						case ACTION_OPEN:
							Log.v(TAG, "變更狀態為: ACTION_OPEN");
							action_status = ACTION_OPEN;
							break;
						case ACTION_CLOSE:
							Log.v(TAG, "變更狀態為: ACTION_CLOSE");
							action_status = ACTION_CLOSE;
							break;
					}
					Log.v(TAG, "更新指令已經傳送");
					Log.v(TAG, "剩餘指令: " + CommandPool.getInstance().getLength());
					// Every sent command, including open, info and close, adds one block, so the
					// figure counts commands rather than bytes written. For example, with a
					// 1000-byte file two sends give 512*100/1000 = 51.
					file_point += 256;
					int process = file_point * 100 / fileData.length;
					Log.v(TAG, "進度為: " + process);
					setProgress(process);
					break;
						
			}
			
			// Returning false lets the Handler go on to its own handleMessage, which does nothing
			// for a plain Handler.
			return false;
		}
	});
	
	/**
	 * Queues one WRITE per full 256-byte block of data, addressed at file_point plus the block's
	 * offset, then a WRITE for any remainder and a CLOSE carrying the CRC of the whole file. data
	 * is the unsent tail of fileData and file_point is its start within fileData. All commands are
	 * queued at once, and their replies arrive later on bluetoothHandler.
	 */
	private void sendFileData(byte[] data, int file_point) {
		byte[] data_block= new byte[BLOCK];
		// For example, 600 bytes give two full blocks and an 88-byte remainder.
		int block = data.length / BLOCK;
		Log.v(TAG, "來源內容為: " + Arrays.toString(data));
		isUpdate = true;
		// Compressed DB uploads zero-pad the final write and include the same padding in the CRC.
		// Other uploads send the remainder as it is.
		if(FILE_TYPE == HandlerSetting.FILE_TYPE_DB && isCompress == HandlerSetting.SUPPORT_COMPRESSION) {
			int offset = 0;
			for(int i=0; i < block; i++) {
				offset = i * BLOCK;
				System.arraycopy(data, offset, data_block, 0, BLOCK);
				Log.v(TAG, "filePoint: " + (file_point + offset));
				Payload payload1 = new Payload((short) 7, (short) 0, (byte) 1,
				        new Parameters().add((short) ACTION_WRITE).add((short)FILE_TYPE)
						.add(file_point + offset).add((short)BLOCK).add(new byte[1]).add(data_block));
				CommandMethod.sendCommand(payload1, bluetoothHandler);
			}
			int leave = data.length % BLOCK;
			if(leave != 0) {
				int padding = 0;
				// Padding depends on leave % 4. A remainder of 10 gives mod 2 and 2 zero bytes,
				// and a remainder of 9 gives mod 1 and 3 zero bytes.
				int mod = leave % 4;
				if(mod == 0) {
					padding = 0;
				} else {
					if(mod == 3) {
						padding = 8 - mod;
					} else {
						padding = 4 - mod;
					}
				}
				
				
				// the remainder starts right after the last full block
				int start = block * BLOCK;
				Log.v(TAG, "start: " + (start + file_point));
				Log.v(TAG, "end: " + fileData.length);
				// Slices fileData at the absolute offset start + file_point. When data is the tail
				// of fileData beginning at file_point, this gives the same bytes as the rest of
				// data.
				byte[] dst = Arrays.copyOfRange(fileData, start + file_point, fileData.length);
				Log.v(TAG, "filePoint: " + (start + file_point));
				Payload payload1 = new Payload((short) 7, (short) 0, (byte) 1,
				        new Parameters().add((short) ACTION_WRITE).add((short)FILE_TYPE)
						.add(start + file_point).add((short)dst.length).add(new byte[1]).add(dst).add(new byte[padding]));
				CommandMethod.sendCommand(payload1, bluetoothHandler);
				
				// The CRC input is the full file followed by the same zero padding sent in the
				// last write.
				byte[] temp = new byte[0];
				ByteArrayOutputStream os = new ByteArrayOutputStream();
				try {
					os.write(fileData);
					os.write(new byte[padding]);
					temp = os.toByteArray();
					
				} catch(Exception e) {
					e.printStackTrace();
				}
				
				Log.v(TAG, "更新結束");
				long crc = CRCCal.CalculateCRC(temp, temp.length);
				Log.v(TAG, "crc: " + crc);
				// The CRC goes in the slot where write commands carry their file offset, with a
				// length of 0.
				byte[] crcByte = CommandMethod.longToIntBytes(crc);
				Log.v(TAG, "crcByte: " + Arrays.toString(crcByte));
				
				Payload payload2 = new Payload((short) 7, (short) 0, (byte) 1,
				        new Parameters().add((short) ACTION_CLOSE).add((short)FILE_TYPE)
						.add(crcByte).add((short)0).add(new byte[1]));
				
				CommandMethod.sendCommand(payload2, bluetoothHandler);
				
			} else {
				Log.v(TAG, "更新結束");
				long crc = CRCCal.CalculateCRC(fileData, fileData.length);
				Log.v(TAG, "crc: " + crc);
				byte[] crcByte = CommandMethod.longToIntBytes(crc);
				Log.v(TAG, "crcByte: " + Arrays.toString(crcByte));
				
				Payload payload2 = new Payload((short) 7, (short) 0, (byte) 1,
				        new Parameters().add((short) ACTION_CLOSE).add((short)FILE_TYPE)
						.add(crcByte).add((short)0).add(new byte[1]));
				
				CommandMethod.sendCommand(payload2, bluetoothHandler);
			}
		} else {
			int offset = 0;
			for(int i=0; i < block; i++) {
				offset = i * BLOCK;
				System.arraycopy(data, offset, data_block, 0, BLOCK);
				Log.v(TAG, "filePoint: " + (file_point + offset));
				Payload payload1 = new Payload((short) 7, (short) 0, (byte) 1,
				        new Parameters().add((short) ACTION_WRITE).add((short)FILE_TYPE)
						.add(file_point + offset).add((short)BLOCK).add(new byte[1]).add(data_block));
				CommandMethod.sendCommand(payload1, bluetoothHandler);
			}
			
			int leave = data.length % BLOCK;
			if(leave != 0) {
				// the remainder starts right after the last full block
				int start = block * BLOCK;
				Log.v(TAG, "start: " + (start + file_point));
				Log.v(TAG, "end: " + fileData.length);
				byte[] dst = Arrays.copyOfRange(fileData, start + file_point, fileData.length);
				Log.v(TAG, "filePoint: " + (start + file_point));
				Payload payload1 = new Payload((short) 7, (short) 0, (byte) 1,
				        new Parameters().add((short) ACTION_WRITE).add((short)FILE_TYPE)
						.add(start + file_point).add((short)dst.length).add(new byte[1]).add(dst));
				CommandMethod.sendCommand(payload1, bluetoothHandler);
				
			}
			
			Log.v(TAG, "更新結束");
			long crc = CRCCal.CalculateCRC(fileData, fileData.length);
			Log.v(TAG, "crc: " + crc);
			byte[] crcByte = CommandMethod.longToIntBytes(crc);
			Log.v(TAG, "crcByte: " + Arrays.toString(crcByte));
			
			Payload payload2 = new Payload((short) 7, (short) 0, (byte) 1,
			        new Parameters().add((short) ACTION_CLOSE).add((short)FILE_TYPE)
					.add(crcByte).add((short)0).add(new byte[1]));
			
			CommandMethod.sendCommand(payload2, bluetoothHandler);
		}
		
	}
	
	
	/**
	 * Resets the bar on the handler's thread and shows the dialog if it is hidden. It then asks
	 * the server for the DB download info for the given local version, and the reply arrives in
	 * networkDownloadFileHandler tagged DOWNLOAD_DB.
	 */
	public void displayProgressOfDownloadDB(String localVersion) {
		Log.v(TAG, "重新設定DOWNLOAD_DB Progress開始");
		networkDownloadFileHandler.post(new Runnable() {
			
			@Override
			public void run() {
				setMax(100);
				setProgress(0);
			}
		});
		Log.v(TAG, "重新設定DOWNLOAD_DB Progress結束");
		
		if(!isShowing()) {
			show();
		}
		
		// The stored token, or an empty string if there is none, is sent as user_id.
		SharedPreferences settings = context.getSharedPreferences("AccountInfo", 0);
		String query = "&version=" + localVersion;
		String url = "http://203.0.113.10/upgrade/new_download_info?user_id="
				+ settings.getString("token", "") + query;

		Log.v(TAG, "DOWNLOAD_DB: " + query);
		Message msg = networkDownloadFileHandler.obtainMessage();
		msg.arg1 = HandlerSetting.DOWNLOAD_DB;		
		new NetworkThread(url, msg).start();
	}
	
	/**
	 * Same sequence as the DB variant, but the query carries the serial number, model and firmware
	 * type, and the reply is tagged DOWNLOAD_FW.
	 */
	public void displayProgressOfDownloadFW(String IMEI, String model, String FW) {
		Log.v(TAG, "重新設定DOWNLOAD_FW Progress開始");
		networkDownloadFileHandler.post(() -> {
				setMax(100);
				setProgress(0);
		});
		Log.v(TAG, "重新設定DOWNLOAD_FW Progress結束");
		
		if( !isShowing() ) {
			show();
		}
		
		SharedPreferences settings = context.getSharedPreferences("AccountInfo", 0);
		String query = "&serial_number=" + IMEI + "&model=" + model
				+ "&type=" + FW;
		String url = "http://203.0.113.10/upgrade_mcu/download_info?user_id="
				+ settings.getString("token", "") + query;
		
		Log.v(TAG, "DOWNLOAD_FW: " + query);
		Message msg = networkDownloadFileHandler.obtainMessage();
		msg.arg1 = HandlerSetting.DOWNLOAD_FW;		
		new NetworkThread(url, msg).start();
	}
	
	/**
	 * Handles both stages of the fetch: the JSON info reply (DOWNLOAD_DB or DOWNLOAD_FW) and the
	 * file bytes (UPLOAD_DB or UPLOAD_FW). It is also reached from bluetoothHandler to retry an
	 * upload.
	 */
	private final Handler networkDownloadFileHandler = new Handler(new Handler.Callback() {
		
		@Override
		public boolean handleMessage(Message msg) {
			switch(msg.what) {
				case NetworkCode.SUCCESS:
					Log.v(TAG, "成功");
					switch(msg.arg1) {
						case HandlerSetting.DOWNLOAD_DB:
							try {
								JSONObject jObject = new JSONObject(msg.obj.toString());
								// Status 0 means the server refused. Its error code is turned into
								// a user message and the dialog closes.
								if(jObject.getInt("status") == 0) {
									String error = jObject.getString("error");
									String message = Tool.webErrorMessage(context, error);
									Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
									cancelProgressDialog();
								} else {
									String url = jObject.getString("url");
									Log.v(TAG, "DB下載網址為: " + url);
									
									// FileAsyncTask is given this same handler, so its messages
									// come back through this switch.
									FileAsyncTask fileAsyncTask = new FileAsyncTask(FILE_TYPE);
									fileAsyncTask.setNetworkHandler(networkDownloadFileHandler);
									fileAsyncTask.execute(url);
								}
							} catch (JSONException e) {
								e.printStackTrace();
								Toast.makeText(context, R.string.download_db_fail, Toast.LENGTH_SHORT).show();
								cancelProgressDialog();
							}
							break;
						case HandlerSetting.UPLOAD_DB:
							fileData = (byte[]) msg.obj;
							Log.v(TAG, "檔案bytes: " + Arrays.toString(fileData));
							Log.v(TAG, "bytes長度: " + fileData.length);
							// A compressed DB opens with FILE_TYPE_DB_COMPRESS, while the info
							// request and later writes still use FILE_TYPE.
							if(isCompress == HandlerSetting.SUPPORT_COMPRESSION) {
								Payload payload1 = new Payload((short) 7, (short) 0,
									(byte) 1, new Parameters().add((short) ACTION_OPEN).add((short)HandlerSetting.FILE_TYPE_DB_COMPRESS)
									.add(0).add((short)0).add(new byte[1]));
								CommandMethod.sendCommand(payload1, bluetoothHandler);
							} else {
								Payload payload1 = new Payload((short) 7, (short) 0,
									(byte) 1, new Parameters().add((short) ACTION_OPEN).add((short)FILE_TYPE)
									.add(0).add((short)0).add(new byte[1]));
								CommandMethod.sendCommand(payload1, bluetoothHandler);
							}
							// The info request is queued after open. Its reply, action 1 in
							// bluetoothHandler, starts sendFileData.
							Payload payload2 = new Payload((short) 7, (short) 0,
								(byte) 1, new Parameters().add((short) ACTION_INFO).add((short)FILE_TYPE)
								.add(0).add((short)0).add(new byte[1]));
							CommandMethod.sendCommand(payload2, bluetoothHandler);
							break;
						case HandlerSetting.DOWNLOAD_FW:
							try {
								JSONObject jObject = new JSONObject(msg.obj.toString());
								if(jObject.getInt("status") == 0) {
									String error = jObject.getString("error");
									String message = Tool.webErrorMessage(context, error);
									Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
									cancelProgressDialog();
								} else {
									String url = jObject.getString("url");
									Log.v(TAG, "FW下載網址為: " + url);
									
									FileAsyncTask fileAsyncTask = new FileAsyncTask(FILE_TYPE);
									fileAsyncTask.setNetworkHandler(networkDownloadFileHandler);
									fileAsyncTask.execute(url);
								}
							} catch (JSONException e) {
								e.printStackTrace();
								Toast.makeText(context, R.string.download_fw_fail, Toast.LENGTH_SHORT).show();
								cancelProgressDialog();
							}
							break;
						// Firmware always opens with FILE_TYPE, whatever isCompress holds.
						case HandlerSetting.UPLOAD_FW:
							fileData = (byte[]) msg.obj;
							Log.v(TAG, "檔案bytes: " + Arrays.toString(fileData));
							Log.v(TAG, "bytes長度: " + fileData.length);
							// 先開啟空中升級
							Payload open = new Payload((short) 7, (short) 0,
	                                (byte) 1, new Parameters().add((short) ACTION_OPEN)
	                                .add((short)FILE_TYPE).add(0).add((short)0).add(new byte[1]));
							CommandMethod.sendCommand(open, bluetoothHandler);
							
							// 傳送空中升級狀態
							Payload info = new Payload((short) 7, (short) 0,
	                                (byte) 1, new Parameters().add((short) ACTION_INFO)
	                                .add((short)FILE_TYPE).add(0).add((short)0).add(new byte[1]));

							CommandMethod.sendCommand(info, bluetoothHandler);
							break;
					}
					break;
				case NetworkCode.FAIL:
					Log.v(TAG, "失敗");
					Toast.makeText(context, ((FILE_TYPE == HandlerSetting.FILE_TYPE_DB) ?
									R.string.download_db_fail : R.string.download_fw_fail),
									Toast.LENGTH_SHORT).show();
					cancelProgressDialog();
					break;
			}
			return false;
		}
	});

	
	/**
	 * Every closing path ends here. On success, cancelProgressDialog runs first, so
	 * CHECK_VERSION_COMPLETED reaches the caller before the UPLOAD_DB_COMPLETED or
	 * UPLOAD_FW_COMPLETED message.
	 */
	@Override
	public void dismiss() {
		super.dismiss();
		setProgress(0);
		isUpdate = false;
		Message message = handler.obtainMessage();
		message.what = HandlerSetting.CHECK_VERSION_COMPLETED;
		message.sendToTarget();
	}
	
	/**
	 * Turns the server's answer to an upgrade sync request into a toast. It never closes the
	 * dialog.
	 */
	private final Handler networkHandler = new Handler(new Handler.Callback() {
		
		@Override
		public boolean handleMessage(Message msg) {
			switch(msg.what) {
				case NetworkCode.SUCCESS:
					Log.v(TAG, "成功");
					switch(msg.arg1) {
						case HandlerSetting.UPLOAD_UPGRADE_DB:
							try {
								JSONObject jObject = new JSONObject(msg.obj.toString());
								int status = jObject.getInt("status");
								String message = "";
								if(status == 0) {
									String error = jObject.getString("error");
									message = Tool.webErrorMessage(context, error);
								} else {
									message = context.getResources().getString(R.string.upload_upgrade_success);
								}
								Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
							} catch (JSONException e) {
								e.printStackTrace();
							}
							break;
						case HandlerSetting.UPLOAD_UPGRADE_FW:
							try {
								JSONObject jObject = new JSONObject(msg.obj.toString());
								int status = jObject.getInt("status");
								String message = "";
								if(status == 0) {
									String error = jObject.getString("error");
									message = Tool.webErrorMessage(context, error);
								} else {
									message = context.getResources().getString(R.string.upload_upgrade_success);
								}
								Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
							} catch (JSONException e) {
								e.printStackTrace();
							}
							break;
					}
					break;
				case NetworkCode.FAIL:
					Log.v(TAG, "失敗");
					Toast.makeText(context, R.string.error_message_network_timeout, Toast.LENGTH_SHORT).show();
					break;
			}
			
			return false;
		}
	});
	
	
	// 檢查傳輸暫存資料重新設定檔案指標
	private byte[] getNotSendFileData(byte[] fileData, int file_point) {
		// When file_point is at or past the end, the original array itself is returned, not a
		// copy.
		byte[] temp = fileData;
		if(fileData.length > file_point) {
			int len = fileData.length - file_point;
			temp = new byte[len];
			System.arraycopy(fileData, file_point, temp, 0, len);
		}
		return temp;
	}
	
	// 上傳升級DB資訊更新通知Server
	private void uploadUpgradeDB() {
		Log.v(TAG, "UPLOAD_UPGRADE_DB與SERVER同步更新訊息");
		SharedPreferences settings = context.getSharedPreferences("AccountInfo", 0);
		String url = "http://203.0.113.10/upgrade/async?user_id="
				+ settings.getString("token", "");
		
		Message msg = networkHandler.obtainMessage();
		// arg1 tells networkHandler which toast branch handles the reply.
		msg.arg1 = HandlerSetting.UPLOAD_UPGRADE_DB;
		new NetworkThread(url, msg).start();
	}
	
	// 上傳升級FW資訊更新通知Server
	private void uploadUpgradeFW() {
		Log.v(TAG, "UPLOAD_UPGRADE_FW與SERVER同步更新訊息");
		SharedPreferences settings = context.getSharedPreferences("AccountInfo", 0);
		String url = "http://203.0.113.10/upgrade_mcu/async?user_id="
				+ settings.getString("token", "");
		
		Message msg = networkHandler.obtainMessage();
		// Tagged UPLOAD_UPGRADE_FW so networkHandler takes the firmware branch.
		msg.arg1 = HandlerSetting.UPLOAD_UPGRADE_FW;
		new NetworkThread(url, msg).start();
	}
	
	/**
	 * The guard keeps dismiss and its CHECK_VERSION_COMPLETED message from firing when the dialog
	 * is already gone.
	 */
	private void cancelProgressDialog() {
		if(isShowing()) {
			dismiss();
		}
	}
}
