package de.garderix.terratestapp;

/**
 * AbstractActivity which shows general info about Garderix
 */
public class InfoActivity extends AbstractActivity {
}
