package jp.co.dalratix.ux.playerport.fragments
