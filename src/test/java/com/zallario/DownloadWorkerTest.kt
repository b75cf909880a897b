/*
 * Tests ModelDownloadWorker on its own, without scheduling it through WorkManager. A helper builds
 * the worker parameters by hand, creates the worker through the app's worker factory and calls
 * doWork directly, so the run-attempt count can be set for each call. The inputs come from the
 * worker's own request builders, so the tests use the same Data keys as the app.
 */
package com.zallario

import androidx.room.Room
import androidx.work.Data
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import androidx.work.impl.utils.futures.SettableFuture
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import com.zallario.data.AppDatabase
import com.zallario.model.CatalogModel
import com.zallario.model.ModelDownloadWorker
import java.io.File
import java.util.UUID
import java.util.concurrent.Executors
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** ModelDownloadWorker's rules, run through the app's Hilt worker factory as WorkManager does. */
@RunWith(RobolectricTestRunner::class)
class DownloadWorkerTest {

    @get:Rule
    val server = MockWebServer()

    /**
     * The attempt argument becomes the run-attempt count the worker reads, which lets a test ask
     * for the third or fourth try directly.
     */
    private fun run(input: Data, attempt: Int = 0): ListenableWorker.Result {
        // Progress and foreground updates get futures that are already complete, so any call the
        // worker makes to report progress returns at once.
        val done = { SettableFuture.create<Void>().apply { set(null) } }
        val executor = Executors.newSingleThreadExecutor()
        val params = WorkerParameters(
            UUID.randomUUID(), input, emptyList(), WorkerParameters.RuntimeExtras(), attempt, 0,
            executor, Dispatchers.Default, WorkManagerTaskExecutor(executor), app.workerFactory,
            { _, _, _ -> done() }, { _, _, _ -> done() },
        )
        val worker = app.workerFactory.createWorker(app, ModelDownloadWorker::class.java.name, params)
        return runBlocking { (worker as ModelDownloadWorker).doWork() }
    }

    private fun shared(url: String, name: String) =
        ModelDownloadWorker.buildSharedModelRequest(url, name, 4).workSpec.input

    /**
     * Failure results compare equal only when their output Data is equal, so the error message
     * must match exactly.
     */
    private fun error(message: String) = ListenableWorker.Result.failure(Data.Builder().putString("error", message).build())

    @Test
    fun aThrownErrorIsRetriedThreeTimesThenFails() {
        // The file URL is one the download cannot reach, so the worker's request throws instead of
        // getting an HTTP answer.
        val model = CatalogModel("alto", "Alto", "", "", listOf(), null, null, "http://localhost:1/alto", 4, 1)
        val input = ModelDownloadWorker.buildWorkRequest(model).workSpec.input
        // With a run-attempt count of 2 the worker still asks to retry; with a count of 3 it
        // fails, so attempts 0, 1 and 2 retry and the fourth attempt gives up.
        assertEquals(ListenableWorker.Result.retry(), run(input, attempt = 2))
        val failed = run(input, attempt = 3)
        assertEquals(ListenableWorker.Result.Failure::class.java, failed.javaClass)
        // After the final failure, the model's temporary file in the cache folder is gone.
        assertFalse(File(app.cacheDir, "download_alto.tmp").exists())
    }

    @Test
    fun aSharedFileNamedOutsideTheSharedFolderIsRefusedBeforeAnyRequest() {
        // A name with ../ would leave the shared folder; a request count of 0 shows the name is
        // checked before any network call.
        assertEquals(error("Invalid target filename"), run(shared(server.url("/x").toString(), "../escape.onnx")))
        assertEquals(0, server.requestCount)
    }

    @Test
    fun aSharedFileGoesToTheSharedFolderWithoutARoomRecord() {
        server.enqueue(MockResponse().setBody("ONNX"))
        assertEquals(ListenableWorker.Result.Success::class.java,
            run(shared(server.url("/cv").toString(), "contentvec_v2.onnx")).javaClass)
        assertEquals("ONNX", File(app.filesDir, "models/shared/contentvec_v2.onnx").readText())
        // The app's own database file is opened by name to check that a shared file creates no
        // model record; it is closed after, so no connection stays open.
        val db = Room.databaseBuilder(app, AppDatabase::class.java, "zallario.db").build()
        assertFalse(runBlocking { db.modelDao().isDownloaded("contentvec_v2.onnx") })
        db.close()
    }
}
