// Stand-in for the rendering engine's callback (not rebuilt), as the app implements it.
package com.rendering.engin;

public interface onImageRenderingNotify {

	void OnStart();

	void OnError(String error);

	void OnComplete(String msg);
}
