/*
 * Turns an alert code from GlobalResource into an AlertDialog and shows it at once. setAlertDialog
 * picks the message, and in some cases a title or a second button, in one switch; most codes get a
 * single yes button that only closes the dialog. Four codes attach a click handler that leaves the
 * current screen, opening system settings, SignUpActivity, LoginActivity or GroupListActivity.
 */
package com.galrovel.gcd3000.util;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import androidx.appcompat.app.AlertDialog;

import com.galrovel.gcd3000.R;
import com.galrovel.gcd3000.activity.GroupListActivity;
import com.galrovel.gcd3000.activity.LoginActivity;
import com.galrovel.gcd3000.activity.SignUpActivity;
import com.galrovel.gcd3000.data.GlobalResource;

public class AlertStation {

    /**
     * The context must be able to host a dialog, and for AlertCode_NoNetwork it must also be an
     * Activity because that handler casts it; call from the main thread, since the dialog is shown
     * before returning.
     */
    public static void setAlertDialog(final Context context, int code) {
        // Every case sets its parts on this one builder; the order of the set calls does not
        // matter because all of them are applied when show runs.
        AlertDialog.Builder adialog = new AlertDialog.Builder(context);

        // Case labels must be compile-time constants, so each GlobalResource alert code used here
        // has to be a distinct static final int.
        switch (code) {
            // A null click listener makes the button simply dismiss the dialog, as in most cases
            // below.
            case GlobalResource.AlertCode_SendOver3Times:
                // 最多發送三次註冊驗證碼
                adialog.setPositiveButton(R.string.btn_dialog_yes, null);
                // The message is set by resource id, so its text follows the device's localized
                // resources.
                adialog.setMessage(R.string.dialog_send_3_times);
                break;
            case GlobalResource.AlertCode_ConfirmCodeIsEmpty:
                // 驗證碼為必填
                adialog.setPositiveButton(R.string.btn_dialog_yes, null);
                adialog.setMessage(R.string.dialog_confirm_code_is_empty);
                break;
            case GlobalResource.AlertCode_InfoIsNotComplete:
                // 註冊資料不完整
                adialog.setPositiveButton(R.string.btn_dialog_yes, null);
                adialog.setMessage(R.string.dialog_info_incomplete);
                break;
            case GlobalResource.AlertCode_WrongAccountOrPwdToLogin:
                // 帳號或密碼錯誤
                adialog.setPositiveButton(R.string.btn_dialog_yes, null);
                adialog.setMessage(R.string.dialog_err_account_pwd);
                break;
            case GlobalResource.AlertCode_AddGroupCertErr:
                // 您的憑證錯誤
                adialog.setPositiveButton(R.string.btn_dialog_yes, null);
                adialog.setMessage(R.string.dialog_add_group_cert_err);
                break;
            case GlobalResource.AlertCode_NoDestination:
                // 還沒有設定目的地
                adialog.setPositiveButton(R.string.btn_dialog_yes, null);
                adialog.setMessage(R.string.dialog_no_destination);
                break;
            case GlobalResource.AlertCode_PickAtLeastOnePhoneNumber:
                // 請挑選一個電話
                adialog.setPositiveButton(R.string.btn_dialog_yes, null);
                adialog.setMessage(R.string.dialog_pick_a_phone);
                break;
            // This only reports the length problem; no length is checked here.
            case GlobalResource.AlertCode_ConfirmCodeLengthIsNot4:
                // 驗證碼為四個字元
                adialog.setPositiveButton(R.string.btn_dialog_yes, null);
                adialog.setMessage(R.string.dialog_input_4_char_confirm_code);
                break;
            case GlobalResource.AlertCode_CannotAddMyPhone:
                // 無法邀請自己
                adialog.setPositiveButton(R.string.btn_dialog_yes, null);
                adialog.setMessage(R.string.dialog_cannot_input_myphone);
                break;
            case GlobalResource.AlertCode_NoNetwork:
                // 無網路
                adialog.setPositiveButton(R.string.btn_dialog_yes,
                        new DialogInterface.OnClickListener() {
                            // The cast throws ClassCastException at click time if the context is
                            // not an Activity; using startActivityForResult means the calling
                            // activity gets onActivityResult when the user returns from settings.
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ((Activity) context).startActivityForResult(
                                        new Intent(
                                                android.provider.Settings.ACTION_SETTINGS), 0);
                            }
                        });
                // No only dismisses the dialog and leaves the user on the current screen, here and
                // in the sign-up case below.
                adialog.setNegativeButton(R.string.btn_dialog_no, null);
                adialog.setMessage(R.string.dialog_no_network);
                break;
            case GlobalResource.AlertCode_FeedMessageEmpty:
                // 請自行填寫簡訊訊息
                adialog.setPositiveButton(R.string.btn_dialog_yes, null);
                adialog.setMessage(R.string.dialog_fill_message);
                break;
            case GlobalResource.AlertCode_NoLocationInfo:
                // 無定位訊息。
                adialog.setPositiveButton(R.string.btn_dialog_yes, null);
                adialog.setMessage(R.string.dialog_no_location_info);
                break;
            case GlobalResource.AlertCode_NotAgree:
                // 未接受 the Terms of Service
                adialog.setPositiveButton(R.string.btn_dialog_yes, null);
                adialog.setMessage(R.string.dialog_not_agree);
                break;
            case GlobalResource.AlertCode_PwdNotConsist:
                // 密碼必須一致
                adialog.setPositiveButton(R.string.btn_dialog_yes, null);
                adialog.setMessage(R.string.dialog_pwd_not_consist);
                break;
            case GlobalResource.AlertCode_PwdIsEmpty:
                // 密碼為空字串
                adialog.setPositiveButton(R.string.btn_dialog_yes, null);
                adialog.setMessage(R.string.dialog_pwd_is_empty);
                break;
            case GlobalResource.AlertCode_PwdLength:
                // 密碼長度不符
                adialog.setPositiveButton(R.string.btn_dialog_yes, null);
                adialog.setMessage(R.string.dialog_pwd_length);
                break;
            case GlobalResource.AlertCode_PhoneNoIsEmpty:
                // 電話為空字串
                adialog.setPositiveButton(R.string.btn_dialog_yes, null);
                adialog.setMessage(R.string.dialog_phone_is_empty);
                break;
            case GlobalResource.AlertCode_WrongPhoneNo:
                // 電話格式錯誤
                adialog.setPositiveButton(R.string.btn_dialog_yes, null);
                adialog.setMessage(R.string.dialog_phone_wrong_format);
                break;
            case GlobalResource.AlertCode_NoPhoneData:
                // 無電話資料，前往註冊
                adialog.setPositiveButton(R.string.btn_dialog_yes,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // CLEAR_TOP brings back an existing SignUpActivity in the task by
                                // finishing the activities above it; if none is present, a new
                                // instance starts.
                                Intent i = new Intent(context,
                                        SignUpActivity.class);
                                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                context.startActivity(i);
                            }
                        });
                adialog.setNegativeButton(R.string.btn_dialog_no, null);
                adialog.setMessage(R.string.dialog_no_phone_data);
                break;
            case GlobalResource.AlertCode_InviteSuccessfully:
                // 邀請成功
                adialog.setPositiveButton(R.string.btn_dialog_yes, null);
                // The message comes from a resource with the btn_ prefix, unlike the dialog_
                // messages used elsewhere.
                adialog.setMessage(R.string.btn_dialog_invite_successfully);
                break;
            case GlobalResource.AlertCode_GroupNameIsEmpty:
                // 群組名稱未輸入
                adialog.setPositiveButton(R.string.btn_dialog_yes, null);
                adialog.setMessage(R.string.dialog_group_name_is_empty);
                break;
            case GlobalResource.AlertCode_TokenFail:
                // Token失效，請重新登入。
                adialog.setPositiveButton(R.string.btn_dialog_yes,
                        new DialogInterface.OnClickListener() {
                            // This case and the next add only a yes button, and tapping it
                            // navigates; the dialog can still be closed with back because it stays
                            // cancelable by default.
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent i = new Intent(context,
                                        LoginActivity.class);
                                // CLEAR_TOP returns to an existing LoginActivity and removes the
                                // screens stacked above it.
                                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                context.startActivity(i);
                            }
                        });
                adialog.setMessage(R.string.dialog_token_fail);
                break;
            case GlobalResource.AlertCode_GroupDoesNotExist:
                // 群組不存在。
                adialog.setPositiveButton(R.string.btn_dialog_yes,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // If GroupListActivity is already in the task, CLEAR_TOP finishes
                                // the screens above it, including any showing the missing group.
                                Intent i = new Intent(context,
                                        GroupListActivity.class);
                                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                context.startActivity(i);
                            }
                        });
                adialog.setMessage(R.string.dialog_group_does_not_exist);
                break;
            case GlobalResource.AlertCode_InternetError:
                // Internet Error
                adialog.setPositiveButton(R.string.btn_dialog_yes, null);
                // This is the only case that also sets a title.
                adialog.setTitle(R.string.dialog_title_internet_error);
                adialog.setMessage(R.string.dialog_internet_error);
                break;
            // An unknown code sets nothing, so the dialog shown below has no message and no
            // buttons.
            default:
                break;
        }

        // show runs for every code, so callers cannot adjust the builder; the dialog is created
        // and displayed in one step.
        adialog.show();
    }
}
