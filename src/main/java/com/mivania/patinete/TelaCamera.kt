/*
 * Shows a full-screen in-app camera that binds the back camera's live preview and photo capture to
 * this screen's lifecycle. Each shot is saved as a JPEG in the cache directory, then decoded and
 * stamped off the main thread with a caption built from the position at the moment of the tap and
 * its looked-up address. Remembered state drives the layout: while pronta is null, the live
 * preview, hint, GPS chip and shutter are shown; once it is set, the stamped photo and the retake
 * and confirm buttons replace them. On confirm, the caller gets either the clean copy with its
 * caption or the stamped bitmap with its position.
 */
package com.mivania.patinete

import android.graphics.Bitmap
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Câmera embutida: a foto é tirada aqui dentro, e a pessoa pode conferir e
// tirar de novo. A foto já vem carimbada com a legenda montada por montarInfo.
@Composable
fun TelaCamera(
    vm: AppViewModel,
    titulo: String,
    // Texto de orientação mostrado enquanto a foto é enquadrada.
    dica: String,
    // Monta a legenda do carimbo a partir da posição e do endereço.
    montarInfo: (posicao: Posicao?, endereco: String) -> MarcaDagua.Info,
    aoCancelar: () -> Unit,
    // Chamado com a foto já carimbada quando a pessoa confirma.
    aoConfirmar: (Bitmap, Posicao?) -> Unit,
    // Opcional: quando vem, recebe a foto SEM a marca d'água (e a legenda)
    // no lugar de aoConfirmar. Quando não vem, usa a carimbada.
    aoConfirmarCru: ((Bitmap, MarcaDagua.Info) -> Unit)? = null
) {
    val ctx = LocalContext.current
    val dono = LocalLifecycleOwner.current
    val posicao by vm.posicao.collectAsState()
    val scope = rememberCoroutineScope()
    // Remembered so the same ImageCapture instance is both bound to the camera in the preview
    // factory and used by the shutter. A fresh instance on each recomposition would never be
    // bound.
    val capturador = remember { ImageCapture.Builder().setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY).build() }
    // Holds the stamped bitmap and the position taken at shutter time. Null means framing mode,
    // and every branch of the layout switches on it.
    var pronta by remember { mutableStateOf<Pair<Bitmap, Posicao?>?>(null) }
    // A foto limpa e a legenda correspondente.
    var crua by remember { mutableStateOf<Pair<Bitmap, MarcaDagua.Info>?>(null) }
    // True from the shutter tap until the save callback finishes or fails. It greys out and
    // disables the button and shows a spinner, so a second capture cannot start while one is
    // pending.
    var tirando by remember { mutableStateOf(false) }
    var erroCamera by remember { mutableStateOf<String?>(null) }

    // Liga o GPS ao entrar na tela, para a foto ter posição.
    DisposableEffect(Unit) {
        // The Unit key makes this run once when the screen enters composition. The empty onDispose
        // leaves GPS as it is when the screen goes away.
        vm.ligarGps()
        onDispose { }
    }

    Box(modifier = Modifier.fillMaxSize().background(Color.Black)) {
        // --- Enquadrando: a pré-visualização ao vivo; depois de tirar, a foto. ---
        if (pronta == null) {
            // This view exists only while pronta is null. Tapping "Tirar outra" brings it back,
            // and the factory then opens and binds the camera again.
            AndroidView(
                modifier = Modifier.fillMaxSize(),
                factory = { c ->
                    val view = PreviewView(c)
                    val pedido = ProcessCameraProvider.getInstance(c)
                    pedido.addListener({
                        // The listener runs on the main executor once the provider future has
                        // completed, so get() returns without waiting.
                        val provedor = pedido.get()
                        val visao = Preview.Builder().build().also { it.setSurfaceProvider(view.surfaceProvider) }
                        runCatching {
                            // Clearing earlier bindings first stops use cases from a previous
                            // preview, such as one before a retake, from staying attached. Any
                            // failure in unbinding or binding is turned into the on-screen error
                            // instead of a crash.
                            provedor.unbindAll()
                            provedor.bindToLifecycle(dono, CameraSelector.DEFAULT_BACK_CAMERA, visao, capturador)
                        }.onFailure { erroCamera = "Não deu para abrir a câmera." }
                    }, ContextCompat.getMainExecutor(c))
                    view
                }
            )
        } else {
            // Fit shows the whole stamped photo inside the screen, with black bars where the
            // aspect ratios differ.
            Image(bitmap = pronta!!.first.asImageBitmap(), contentDescription = null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Fit)
        }

        // --- Topo: fechar, o título, a dica e a posição ao vivo. ---
        Column(
            modifier = Modifier.fillMaxWidth().background(Color.Black.copy(alpha = 0.55f)).statusBarsPadding().padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(
                    modifier = Modifier.size(40.dp).clip(CircleShape).clickable(onClick = aoCancelar),
                    contentAlignment = Alignment.Center
                ) { Icone(Icones.fechar, cor = Color.White) }
                Text(titulo, color = Color.White, fontWeight = FontWeight.Medium, fontSize = 18.sp, modifier = Modifier.weight(1f).padding(start = 6.dp))
            }
            // The hint and the GPS chip are shown only while framing and are hidden during review.
            if (pronta == null) {
                Text(dica, color = Color.White.copy(alpha = 0.85f), fontSize = 14.sp)
                ChipGps(posicao = posicao, escuro = true)
            }
            // Set by a failed camera bind or a failed capture, and cleared at the next shutter
            // tap.
            if (erroCamera != null) Text(erroCamera!!, color = Color(0xFFFF8A98), fontWeight = FontWeight.Medium)
        }

        // --- Rodapé: o obturador. Depois da foto pronta, conferir e usar / tirar de novo. ---
        Box(modifier = Modifier.align(Alignment.BottomCenter).fillMaxWidth().navigationBarsPadding().padding(20.dp)) {
            if (pronta == null) {
                // O botão branco de disparo.
                Box(
                    modifier = Modifier.align(Alignment.Center).size(84.dp).clip(CircleShape).border(5.dp, Color.White, CircleShape).padding(8.dp).clip(CircleShape)
                        .background(if (tirando) Color.Gray else Color.White)
                        .clickable(enabled = !tirando) {
                            tirando = true
                            erroCamera = null
                            // Snapshot of the position at the moment of the tap. The caption and
                            // the position passed to aoConfirmar describe where the shot was
                            // taken, even if GPS updates while the file is being saved.
                            val ondeAgora = posicao
                            // The millisecond timestamp gives each shot its own file name. The
                            // file is only an intermediate and is deleted after it has been
                            // decoded and stamped.
                            val arquivo = File(ctx.cacheDir, "camera-${System.currentTimeMillis()}.jpg")
                            capturador.takePicture(
                                ImageCapture.OutputFileOptions.Builder(arquivo).build(),
                                ContextCompat.getMainExecutor(ctx),
                                object : ImageCapture.OnImageSavedCallback {
                                    override fun onImageSaved(output: ImageCapture.OutputFileResults) {
                                        // Abre e carimba a foto fora da thread principal.
                                        scope.launch {
                                            // Without a position, no address lookup is made, and
                                            // montarInfo receives a null position.
                                            val endereco = ondeAgora?.let { Localizador.endereco(ctx, it) } ?: ""
                                            val info = montarInfo(ondeAgora, endereco)
                                            // rememberCoroutineScope runs on the main thread. Only
                                            // decoding and stamping move to Default, and the state
                                            // writes below happen back on the main thread.
                                            val carimbada = withContext(Dispatchers.Default) {
                                                val bruta = MarcaDagua.abrir(arquivo)
                                                // Guarda a foto crua só se quem chamou vai usá-la.
                                                if (aoConfirmarCru != null) crua = bruta.copy(Bitmap.Config.ARGB_8888, true) to info
                                                MarcaDagua.carimbar(bruta, info)
                                            }
                                            arquivo.delete()
                                            pronta = carimbada to ondeAgora
                                            tirando = false
                                        }
                                    }
                                    // Called on the main executor. pronta stays null, and tirando
                                    // is reset so the shutter works again for a retry.
                                    override fun onError(exc: ImageCaptureException) {
                                        erroCamera = "A foto falhou. Tente de novo."
                                        tirando = false
                                    }
                                }
                            )
                        },
                    contentAlignment = Alignment.Center
                ) {
                    // The spinner replaces the camera icon for as long as a capture is pending.
                    if (tirando) CircularProgressIndicator(modifier = Modifier.size(32.dp), color = Color.White)
                    else Icone(Icones.camera, tamanho = 32.dp, cor = Cores.marinho)
                }
            } else {
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                    // Retake clears only pronta. crua keeps the earlier clean photo until the next
                    // capture replaces it.
                    BotaoSimples("Tirar outra", { pronta = null }, modifier = Modifier.weight(1f), icone = Icones.camera, corFundo = Color.White)
                    BotaoGrande("Usar esta foto", {
                        // The state is copied to a local so it can be null-checked. If no clean
                        // copy exists, the stamped photo and its position go to aoConfirmar.
                        val c = crua
                        if (aoConfirmarCru != null && c != null) aoConfirmarCru(c.first, c.second)
                        else aoConfirmar(pronta!!.first, pronta!!.second)
                    }, modifier = Modifier.weight(1.4f), icone = Icones.certo, destaque = true, altura = 52.dp)
                }
            }
        }
    }
}
