/*
 * Home-screen quick-memo widget. Each instance shows the memo count and the latest memo's title in
 * layout widget_quick_memo, and a tap opens the app straight into the capture sheet (open_capture).
 * refreshAll asks every placed instance to redraw (MemoRepo calls it after each change) by sending
 * the provider its own APPWIDGET_UPDATE broadcast.
 */
package com.callenia.flomo.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.widget.RemoteViews
import com.callenia.flomo.R
import com.callenia.flomo.data.FlomoDatabase
import com.callenia.flomo.data.MemoEntity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class QuickMemoWidgetProvider : AppWidgetProvider() {

    override fun onUpdate(context: Context, manager: AppWidgetManager, ids: IntArray) {
        // The live memo rows (newest first) are read off the main thread; goAsync keeps the broadcast alive until the
        // views are pushed (it is null when onUpdate is called outside a broadcast).
        val done: PendingResult? = goAsync()
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val views = views(context, FlomoDatabase.get(context).memoDao().getAllFlow().first())
                ids.forEach { manager.updateAppWidget(it, views) }
            } finally {
                done?.finish()
            }
        }
    }

    companion object {
        /** 通知所有已放置的挂件刷新；没有挂件时什么也不做。 */
        fun refreshAll(context: Context) {
            val ids = AppWidgetManager.getInstance(context)
                .getAppWidgetIds(ComponentName(context, QuickMemoWidgetProvider::class.java))
            if (ids.isEmpty()) return
            context.sendBroadcast(
                Intent(context, QuickMemoWidgetProvider::class.java)
                    .setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                    .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids)
            )
        }

        /** 标题 = 条数，副标题 = 最新一条（列表按创建时间倒序）；点整个挂件 = 打开记录页。 */
        private fun views(context: Context, memos: List<MemoEntity>): RemoteViews =
            RemoteViews(context.packageName, R.layout.widget_quick_memo).apply {
                setTextViewText(R.id.widget_title, "flomo · ${memos.size} 条")
                setTextViewText(R.id.widget_subtitle, memos.firstOrNull()?.title?.ifBlank { null } ?: "点此记一笔")
                context.packageManager.getLaunchIntentForPackage(context.packageName)?.let { launch ->
                    launch.putExtra("open_capture", true).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    setOnClickPendingIntent(
                        R.id.widget_root,
                        PendingIntent.getActivity(context, 0, launch, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT),
                    )
                }
            }
    }
}
