// Stand-in for the Turbolinks Android library (com.basecamp:turbolinks), which no registry here serves:
// the callbacks that the app's activities implement, written from those callers. Java, so that an
// implementation may take the proposed location as String or as String?.
package com.basecamp.turbolinks;

public interface TurbolinksAdapter {
    void onPageFinished();

    void onReceivedError(int errorCode);

    void pageInvalidated();

    void requestFailedWithStatusCode(int statusCode);

    void visitCompleted();

    void visitProposedToLocationWithAction(String location, String action);
}
