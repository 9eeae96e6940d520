/*
 * Pairs two int ids, one named image and one named text, returned by getImageId and getTextId.
 */
package ch.beekeeper.sdk.core.model;

public class OnboardingPage
{
    private int image;
    private int text;

    public OnboardingPage(int image, int text)
    {
        this.image = image;
        this.text = text;
    }

    public int getImageId()
    {
        return image;
    }

    public int getTextId()
    {
        return text;
    }
}
