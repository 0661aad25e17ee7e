/*
 * Tests the quality of the host behind a given URL and streams the tester's progress messages into
 * the dialog's text view. The URL lives in the fragment arguments, and the view shows its host
 * first. Each press of the test button shows a spinner, subscribes to the messages on the main
 * thread and hides the spinner when the stream completes. All subscriptions sit in one
 * CompositeDisposable, which is cleared when the view is destroyed.
 */
package lib.player.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import androidx.fragment.app.DialogFragment

import com.github.ybq.android.spinkit.SpinKitView

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Consumer

import lib.player.R
import lib.player.core.HostQualityTester
import lib.utils.UriUtil

class HostQualityTestFragment() : DialogFragment() {

    // kept in the arguments, so the fragment manager can build the dialog again after a rotation
    constructor(url: String) : this() {
        arguments = Bundle().apply { putString("url", url) }
    }

    /**
     * Throws if the fragment was built with the no-argument constructor and no url argument was
     * added.
     */
    val url: String get() = requireArguments().getString("url")!!

    val compositeDisposable = CompositeDisposable()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_host_quality_test, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<TextView>(R.id.text_message).text = UriUtil.parseHost(url)

        requireView().findViewById<Button>(R.id.button_test).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {

                requireView().findViewById<SpinKitView>(R.id.spin_kit_view).visibility = View.VISIBLE
                val response = HostQualityTester.test(url)
                // onBackpressureLatest keeps only the newest message when the main thread falls
                // behind; each message replaces the text anyway.
                compositeDisposable.add(response.messages.onBackpressureLatest().observeOn(AndroidSchedulers.mainThread()).doOnComplete {
                    requireView().findViewById<SpinKitView>(R.id.spin_kit_view)?.visibility = View.INVISIBLE
                }.subscribe(object : Consumer<String> {
                    override fun accept(message: String) {
                        requireView().findViewById<TextView>(R.id.text_message)?.text = message
                    }
                }))

            }
        })
    }

    override fun onDestroyView() {
        // clear disposes running tests so their callbacks stop calling requireView on a destroyed
        // view. It leaves the container usable if the view is created again.
        compositeDisposable.clear()
        super.onDestroyView()
    }
}
