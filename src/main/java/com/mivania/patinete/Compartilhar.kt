/*
 * Shares a JPEG with a caption through an ACTION_SEND intent. enviar turns the file into a content
 * URI, attaches it with read permission, and asks telegramInstalado for the first listed Telegram
 * package that is installed. If a package is found, the intent goes straight to it; otherwise it
 * is wrapped in a chooser.
 */
package com.mivania.patinete

import android.content.ClipData
import android.content.Context
import android.content.Intent
import androidx.core.content.FileProvider
import java.io.File

/**
 * Envia uma foto com legenda por uma intent ACTION_SEND, de preferência
 * direto para o Telegram instalado no celular.
 */
object Compartilhar {

    /**
     * Pacotes possíveis do Telegram, testados pelo nome de pacote.
     */
    private val TELEGRAMS = listOf(
        "org.telegram.messenger",
        "org.telegram.messenger.web",
        "org.thunderdog.challegram",
        "org.telegram.plus",
    )

    /** Devolve o pacote do Telegram instalado, ou null se não tiver nenhum. */
    fun telegramInstalado(ctx: Context): String? =
        TELEGRAMS.firstOrNull { pkg ->
            runCatching { ctx.packageManager.getPackageInfo(pkg, 0) }.isSuccess
        }

    /**
     * Manda a foto + legenda. Com soTelegram=true, abre DIRETO o Telegram (sem o
     * seletor de apps). Se não tiver Telegram, abre o seletor de apps.
     */
    fun enviar(ctx: Context, foto: File, legenda: String, soTelegram: Boolean) {
        // The authority is the app package name plus ".arquivos" and must match a declared
        // FileProvider. getUriForFile throws if the file lies outside that provider's configured
        // paths.
        val uri = FileProvider.getUriForFile(ctx, "${ctx.packageName}.arquivos", foto)
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "image/jpeg"
            putExtra(Intent.EXTRA_STREAM, uri)
            putExtra(Intent.EXTRA_TEXT, legenda)
            // ClipData reforça a permissão de leitura pro receptor ler a foto.
            clipData = ClipData.newRawUri("foto", uri)
            // This flag grants the receiving app temporary read access to the content URI carried
            // by this intent.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }

        // When soTelegram is false, pkg stays null, so the chooser is used even if Telegram is
        // installed.
        val pkg = if (soTelegram) telegramInstalado(ctx) else null
        val destino = if (pkg != null) {
            intent.setPackage(pkg)          // abre direto no Telegram, sem seletor
            intent
        } else {
            Intent.createChooser(intent, "Enviar para o grupo")   // seletor (sem Telegram)
        }
        // NEW_TASK lets ctx be a non-Activity context. In the fallback case the flag is set on the
        // chooser wrapper, not on the inner intent.
        ctx.startActivity(destino.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}
