/*
 * Serves the files in stubs/update-server over HTTP on loopback, points update_host at that
 * server, and runs Update from the developer menu twice. With the server running, the Software
 * Update dialog shows version 1.10; after the server is stopped, the second run ends in a toast
 * with the connection error.
 */
package com.cyratia.hrv;

import android.view.View;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

// Job 17, Update: SoftwareUpdate asks the update server's stand-in (stubs/update-server) on loopback.
public class UpdateTest extends HrvTestBase
{
	// the developer menu's "Update", as a long press on the menu button opens it in a devel build
	void update()
		{
		// developer_mode is set before the menu is shown, so that the developer menu is available.
		activity.developer_mode = true;
		activity.developer_menu.show();
		// Clicks the parent of the "Update" text, which is the menu row holding the listener.
		click((View) find(activity.developer_menu.getContentView(), "Update").getParent());
		}

	@Test
	public void updateShowsTheNewerVersionAndReportsAStoppedServer() throws Exception
		{
		// Port 0 lets the system pick a free port, which is read back for update_host.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			// Each request path maps onto a file below stubs/update-server, sent with status 200
			// and its exact length.
			byte[] body = Files.readAllBytes(new File("stubs/update-server", exchange.getRequestURI().getPath()).toPath());
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
			});
		server.start();
		// The host is stored as address:port before start(), so the activity uses it for its
		// update request.
		installed().putString("update_host", "127.0.0.1:" + server.getAddress().getPort()).commit();
		start();
		update();
		await(() -> ShadowDialog.getLatestDialog() != null);
		assertEquals("Software Update", dialog().getTitleView().getText().toString());
		assertTrue(find(root(dialog()), "Available version: 1.10") != null);
		assertTrue(find(root(dialog()), "A newer version is available.") != null);
		// Once the server is stopped, the same request can no longer connect, and the activity
		// reports it in a toast.
		server.stop(0);
		update();
		await(() -> toast().startsWith("Update Error: "));
		// The toast text is passed as the assertion message, so a failure shows what the toast
		// said.
		assertTrue(toast(), toast().startsWith("Update Error: java.net.ConnectException"));
		}
}
