/*
 * Handles the result broadcast of a PackageInstaller session. When user action is needed it
 * launches the system confirmation screen, and it stays silent on success. Otherwise it shows a
 * toast, or falls back to Updater.installWithIntent with Updater.lastApk.
 */
package com.syvitra.shiying

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build
import android.widget.Toast

// 应用内更新：PackageInstaller 的状态回调
class UpdateInstallReceiver : BroadcastReceiver() {
    override fun onReceive(ctx: Context, intent: Intent) {
        // A missing status extra is treated as STATUS_FAILURE and takes the generic failure path.
        val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
        when (status) {
            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                // Android 13 added the typed getParcelableExtra; older versions use the deprecated
                // untyped form.
                val confirm: Intent? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                    intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)
                else @Suppress("DEPRECATION") intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
                // If no confirmation intent is attached, nothing happens.
                if (confirm != null) {
                    // A receiver context has no activity task, so the new-task flag is needed to
                    // start the confirmation screen.
                    confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    try { ctx.startActivity(confirm) } catch (e: Exception) {
                        // 无法打开确认界面时回退到系统安装界面
                        Updater.lastApk?.let { Updater.installWithIntent(ctx, it) }
                    }
                }
            }
            PackageInstaller.STATUS_SUCCESS -> {} // 成功时不提示
            PackageInstaller.STATUS_FAILURE_ABORTED -> {
                Toast.makeText(ctx, "已取消安装", Toast.LENGTH_SHORT).show()
            }
            else -> {
                val msg = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)
                when (status) {
                    // A signature or version mismatch only shows a message, with the system
                    // message appended in parentheses when present.
                    PackageInstaller.STATUS_FAILURE_INCOMPATIBLE,
                    PackageInstaller.STATUS_FAILURE_CONFLICT -> {
                        Toast.makeText(ctx, "安装失败：签名或版本不兼容" +
                            (msg?.let { "（$it）" } ?: ""), Toast.LENGTH_LONG).show()
                    }
                    else -> {
                        // Other failures retry through installWithIntent when Updater.lastApk is
                        // set and still exists. Otherwise they report the status message.
                        val apk = Updater.lastApk
                        if (apk != null && apk.exists()) {
                            Updater.installWithIntent(ctx, apk)
                        } else {
                            Toast.makeText(ctx, "安装失败" +
                                (msg?.let { "：$it" } ?: ""), Toast.LENGTH_LONG).show()
                        }
                    }
                }
            }
        }
    }
}
