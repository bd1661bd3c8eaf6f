package jp.co.dalratix.ux.playerport.service
