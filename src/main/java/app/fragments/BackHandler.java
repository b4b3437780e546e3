/*
 * Page fragments return true from handleBack to consume a back press.
 */
package app.fragments;

public interface BackHandler {

    public boolean handleBack();

}
